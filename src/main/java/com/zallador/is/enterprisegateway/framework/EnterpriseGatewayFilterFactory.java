package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.zallador.is.enterprisegateway.filters.CustomFilter;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.filters.MessageSizeFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppFilter;
import com.zallador.is.enterprisegateway.filters.OAuthFilter;
import com.zallador.is.enterprisegateway.filters.SqlInjectionFilter;
import com.zallador.is.enterprisegateway.processors.AntiVirusScanFilterProcessor;
import com.zallador.is.enterprisegateway.processors.CustomFilterProcessor;
import com.zallador.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.zallador.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.zallador.is.enterprisegateway.processors.MessageSizeFilterProcessor;
import com.zallador.is.enterprisegateway.processors.MobileAppFilterProcessor;
import com.zallador.is.enterprisegateway.processors.OAuthFilterProcessor;
import com.zallador.is.enterprisegateway.processors.SqlInjectionFilterProcessor;

/**
 * 
 * Factory class to create different types of filter objects. Only static methods are available in this class.
 *
 */
public class EnterpriseGatewayFilterFactory {
	
	/**
	 * Creates and returns filter object from the configured filter name. 
	 * @param filterName name of the filter object
	 * @param parentRule the parent rule object to which created filter object belongs
	 * @return EnterpriseGatewayFilter object, or null if the filter name is unknown
	 */
	public static EnterpriseGatewayFilter createFilterObject(String filterName, EnterpriseGatewayRule parentRule){
		// Names are matched exactly and case-sensitively; an unknown or null name returns null,
		// and EnterpriseGatewayRule.setIData skips such entries instead of failing.
		if("DoSFilter".equals(filterName)){
			return new DenialOfServiceFilter(filterName, parentRule);
		}
		else if("MsgSizeLimitFilter".equals(filterName)){
			return new MessageSizeFilter(filterName, parentRule);
		}
		else if("OAuthFilter".equals(filterName)){
			return new OAuthFilter(filterName, parentRule);
		}
		else if("mobileAppProtectionFilter".equals(filterName)){
			return new MobileAppFilter(filterName, parentRule);
		}
		else if("sqlInjectionFilter".equals(filterName)){
			return new SqlInjectionFilter(filterName, parentRule);
		}
		else if("antiVirusFilter".equals(filterName)){
			return new AntiVirusScanFilter(filterName, parentRule);
		}
		else if("customFilter".equals(filterName)){
			return new CustomFilter(filterName,parentRule);
		}
		else{
			return null;
		}
	}

	/**
	 * Returns corresponding EnterpriseGatewayFilterProcessor object to process the given filter 
	 * @param filter EnterpriseGatewayFilter object on which {@link com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor#processFilter} method is to be 
	 * invoked in order to process the filter
	 * @return {@link com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor} object, or null if the filter name is unknown
	 */
	public static EnterpriseGatewayFilterProcessor createFilterProcessorObject(EnterpriseGatewayFilter filter) {
		String filterName = filter.getName();
		// Only this branch ignores case, while createFilterObject matches "DoSFilter" exactly; the
		// cast assumes a filter with this name is always a DenialOfServiceFilter.
		if("DoSFilter".equalsIgnoreCase(filterName)){
			// getLimitBy() is dereferenced directly, so it has to be non-null; the value
			// "GLOBALIP" picks the global processor and any other value picks the per-IP one.
			if(((DenialOfServiceFilter)filter).getLimitBy().equals("GLOBALIP")){
				return GlobalDoSFilterProcessor.getInstance();
			}
			else{
				return IPDoSFilterProcessor.getInstance();
			}
		}
		else if("MsgSizeLimitFilter".equals(filterName)){
			// Processors come from getInstance(), so a single processor object can serve many
			// filters and requests and must not keep per-request state.
			return MessageSizeFilterProcessor.getInstance();
		}
		else if("OAuthFilter".equals(filterName)){
			return OAuthFilterProcessor.getInstance();
		}
		else if("mobileAppProtectionFilter".equals(filterName)){
			return MobileAppFilterProcessor.getInstance();
		}
		else if("sqlInjectionFilter".equals(filterName)){
			return SqlInjectionFilterProcessor.getInstance();
		}
		else if("antiVirusFilter".equals(filterName)){
			return AntiVirusScanFilterProcessor.getInstance();
		}
		else if("customFilter".equals(filterName)){
			return CustomFilterProcessor.getInstance();
		}
		else{
			// processRule calls the returned processor without a null check, so an enabled filter
			// whose name is missing here fails with a NullPointerException.
			return null;
		}
	}

}
