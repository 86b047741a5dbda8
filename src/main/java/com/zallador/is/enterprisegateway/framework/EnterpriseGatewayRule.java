package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOptionFactory;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.zallador.is.enterprisegateway.filters.CustomFilter;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.is.enterprisegateway.filters.MessageSizeFilter;
import com.zallador.is.enterprisegateway.filters.MobileAppFilter;
import com.zallador.is.enterprisegateway.filters.OAuthFilter;
import com.zallador.is.enterprisegateway.filters.SqlInjectionFilter;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class represents a rule object created on the Enterprise Gateway page.
 * A rule object contains one or more filters and operates on all the incoming
 * requests, based on resource URL pattern. It processes all the enabled
 * filters configured for this rule.
 */
public class EnterpriseGatewayRule implements Cloneable
{

  /** String to represent the rule name */
  private String name;

  /** String to represent the rule description */
  private String description;

  /** List of filters to which this rule is applies to */
  private List<EnterpriseGatewayFilter> filters = new ArrayList<EnterpriseGatewayFilter>();

  /** Flag to denotes whether current rule is enabled or not */
  private boolean isEnabled;

  /** String to represents type of requests to which this rule applies */
  private String requestType;

  /** String to represents resource path this denotes the resource path according to request type <br>
   * For ex: If the request type is REST, the value will be like -- /xyz/xyz/{id}
   */
  private String resourcePath;

  /** Pattern object for the resource path. Useful for wildcard pattern matching */
  private Pattern resourcePathPattern;

  /**
   * The action parameter, whose value states whether to continue or deny if the
   * rule operation failed
   */
  private String action = "NONE";

  /**
   * The message that will be returned to client when the rule action is deny
   */
  private String errorMessage;

  /**
   * Alert option to process the alert after rule execution based on
   * severity
   */
  private EnterpriseGatewayAlertOption alertOption = null;

  /** String to represents invoke directive */
  private static final String INVOKE_DIRECTIVE = Config.getProperty("invoke",
      "watt.server.invokeDirective");

  /** String to represents SOAP directive */
  private static final String SOAP_DIRECTIVE = Config.getProperty("soap",
      "watt.server.SOAP.directive");

  /** String to represents REST directive */
  private static final String REST_DIRECTIVE = Config.getProperty("rest",
      "watt.server.RESTDirective");

  /** String to represents WS directive */
  private static final String WS_DIRECTIVE = "ws";

  /**
   * Empty constructor
   */
  public EnterpriseGatewayRule()
  {

  }

  /**
   * @param name
   *          String representing rule name
   */
  public EnterpriseGatewayRule(String name)
  {
    this.name = name;
  }

  /**
   * @return the name of the rule
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name
   *          the name of the rule
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * @return the description of the rule
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @param description
   *          the description of the rule
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * @return the list of filters associated with this rule
   */
  public List<EnterpriseGatewayFilter> getFilters()
  {
    return filters;
  }

  /**
   * @param filters
   *          the list of filters associated with this rule
   */
  public void setFilters(List<EnterpriseGatewayFilter> filters)
  {
    this.filters = filters;
  }

  /**
   * @return the requestType supported by the rule
   */
  public String getRequestType()
  {
    return requestType;
  }

  /**
   * @param requestType
   *          the requestType supported by the rule
   */
  public void setRequestType(String requestType)
  {
    this.requestType = requestType;
  }

  /**
   * @return the string representing resource Path
   */
  public String getResourcePath()
  {
    return resourcePath;
  }

  /**
   * @return Pattern object for resource path
   */
  public Pattern getResourcePathPattern()
  {
    return resourcePathPattern;
  }

  /**
   * Sets the normalized resource Path string.
   * 
   * @param resourcePath
   *          resource path string
   */
  public void setResourcePath(String resourcePath)
  {
    this.resourcePath = normalizeResourcePath(resourcePath);
  }

  /**
   * Returns clone of this rule object.
   * 
   * @return cloned rule object
   */
  @Override
  public EnterpriseGatewayRule clone() throws CloneNotSupportedException
  {
    // The result of super.clone() is thrown away; the copy is built field by field, so a newly
    // added field is not copied unless it is also set below.
    super.clone();
    EnterpriseGatewayRule rule = new EnterpriseGatewayRule();
    rule.setAction(this.action);

    if (null != getAlertOption())
    {
      // The alert option is cloned so the copy can be edited on its own, while a null option stays
      // null on the copy.
      rule.setAlertOption(getAlertOption().clone());
    }
    rule.setDescription(this.getDescription());
    rule.setEnabled(this.isEnabled());
    rule.setErrorMessage(this.getErrorMessage());
    rule.setName(this.getName());
    rule.setRequestType(this.getRequestType());
    rule.setResourcePath(this.getResourcePath());
    // The compiled pattern object is shared rather than rebuilt from the resource path;
    // setResourcePath above only normalizes the text.
    rule.setResourcePathPattern(this.resourcePathPattern);

    // Each filter is deep-cloned through its concrete type, and a filter of any other type is
    // dropped from the copy without notice. The cloned filters still hold the original rule as
    // their parent.
    for (EnterpriseGatewayFilter filter : this.filters)
    {
      if (filter instanceof OAuthFilter)
      {
        rule.filters.add(((OAuthFilter) filter).clone());
      }
      else if (filter instanceof MessageSizeFilter)
      {
        rule.filters.add(((MessageSizeFilter) filter).clone());
      }
      else if (filter instanceof MobileAppFilter)
      {
        rule.filters.add(((MobileAppFilter) filter).clone());
      }
      else if (filter instanceof DenialOfServiceFilter)
      {
        rule.filters.add(((DenialOfServiceFilter) filter).clone());
      }
      else if (filter instanceof SqlInjectionFilter)
      {
        rule.filters.add(((SqlInjectionFilter) filter).clone());
      }
      else if (filter instanceof AntiVirusScanFilter)
      {
        rule.filters.add(((AntiVirusScanFilter) filter).clone());
      }
      else if (filter instanceof CustomFilter)
      {
        rule.filters.add(((CustomFilter) filter).clone());
      }
    }
    return rule;
  }

  /**
   * This method splits the resource path based on line returns, trims the
   * result and returns a single string.
   * @param resourcePath the resource path string
   * @return a single string
   */
  private String normalizeResourcePath(String resourcePath)
  {
    // A blank path becomes null, and getPattern then returns null for it as well.
    if (Strings.isBlank(resourcePath))
    {
      return null;
    }

    final String SEPARATOR = "\n";

    final String LINE_SEPARATOR = "\\r?\\n";
    // remove whitespaces from beginning and end of string
    resourcePath = resourcePath.trim();

    // For example, "  /a/b \r\n\r\n /c  " becomes "/a/b\n/c": each line is trimmed, blank lines
    // are dropped, and lines are joined with a plain "\n".
    String[] strArr = resourcePath.split(LINE_SEPARATOR);
    if (strArr == null || strArr.length == 0)
    {
      return resourcePath;
    }

    StringBuilder retval = new StringBuilder();
    for (int i = 0; i < strArr.length; i++)
    {
      if (!Strings.isBlank(strArr[i]))
      {
        retval.append(strArr[i].trim());
        retval.append(SEPARATOR);
      }
    }
    // remove last occurrence of separator
    if (retval.length() > 0)
    {
      // Removes the trailing "\n" that the loop adds after the last kept line.
      retval.deleteCharAt(retval.length() - 1);
    }
    return retval.toString();
  }

  /**
   * Sets the compiled pattern object for the respective resource path
   * 
   * @param pattern
   *          the compiled resource path pattern
   */
  private void setResourcePathPattern(Pattern pattern)
  {
    this.resourcePathPattern = pattern;
  }

  /**
   * @return action specified on {@link EnterpriseGatewayRule}
   */
  public String getAction()
  {
    return action;
  }

  /**
   * @return whether the rule is enabled or not
   */
  public boolean isEnabled()
  {
    return isEnabled;
  }

  /**
   * Sets the flag to say rule is enabled or not.
   * 
   * @param isEnabled
   *          flag to say rule is enabled or not
   */
  public void setEnabled(boolean isEnabled)
  {
    this.isEnabled = isEnabled;
  }

  /**
   * Sets the action for the rule
   * 
   * @param action
   *          the action specified for the rule
   */
  public void setAction(String action)
  {
    this.action = action;
  }

  /**
   * Returns the custom error message specified by the user on UI
   * 
   * @return custom error message
   */
  public String getErrorMessage()
  {
    // A null or blank message falls back to the client message "13", so this getter never returns
    // the raw empty value.
    if (errorMessage == null || errorMessage.trim().length() == 0)
    {
      return HTTPMessages.getClientMessage("13");
    }
    return errorMessage;
  }

  /**
   * Sets the custom error message specified by the user on UI
   * 
   * @param errorMessage
   *          the custom error message to set
   */
  public void setErrorMessage(String errorMessage)
  {
    this.errorMessage = errorMessage;
  }

  /**
   * Add the filter object to this rule object
   * 
   * @param filter
   *          the EnterpriseGatewayFilter
   * @return denotes whether the filter is successfully added to this rule object
   */
  public boolean addFilter(EnterpriseGatewayFilter filter)
  {
    return filters.add(filter);
  }

  /**
   * Remove filter object from the rule. No action if the given filter do not
   * belong to this rule object
   * 
   * @param filter
   *          the filter object to be removed from the rule
   * @return denotes whether the given filter object is successfully removed from
   *         this rule object
   */
  public boolean removeFilter(EnterpriseGatewayFilter filter)
  {
    return filters.remove(filter);
  }

  /**
   * Creates and invokes filter processor for each of the enabled filters.
   * 
   * @param httpState
   *          the state of the current request
   * @param configAlert
   *          the alert data of the current request
   * @param internalRequestHeader
   *          the internal request header
   * @throws EnterpriseGatewayException
   *           in case of any filter failure
   */
  public void processRule(HTTPState httpState,
      EnterpriseGatewayAlert configAlert, HttpHeader internalRequestHeader)
          throws EnterpriseGatewayException
  {
    if (isEnabled())
    {
      // If TRACE:5 is enabled, log rule name message
      if (JournalLogger.isLogEnabled(149, 5))
      {
        JournalLogger.logDebugPlus(3, 149,
            new Object[] { name });
      }
      String requestURL = httpState.getReqUrl();

      // A rule that does not match the request type and resource path ends here, before any
      // empty-rule logging, alerting or denial.
      if (!isRuleApplyForRequestType(requestURL))
      {
        return;
      }
      // Rule without any enabled filter
      if (isEmptyRule())
      {
        JournalLogger.logError(6, 149,
            new Object[] { getName() });
        // Security audit log 314
        if (AuditLogManager.isSecurityLogEnabled())
        {
          AuditLogManager.securityLog("ENTERPRISE GATEWAY",
              "314",
              "FAILURE", new Object[] { getName(),
                  configAlert.getReqIP(), configAlert.getReqURL(),
                  configAlert.getReqTime() });
        }

        // Alert to be handled here.
        try
        {
          EnterpriseGatewayAlertProcessor alertProcessorInstance = EnterpriseGatewayAlertProcessor
              .getInstance();
          // The rule name is logged and the request details come from configAlert, so configAlert
          // must not be null here.
          alertProcessorInstance.addAlert(configAlert);
        }
        catch (CloneNotSupportedException ex)
        {
          // Log an error if the alert could not be added.
          Server.logError(ex);
        }
        if ("DENY".equals(getAction()))
        {
          throw new EnterpriseGatewayException(getErrorMessage());
        }
      }
      // Filters run in list order, and the first processor that throws ends the loop, so later
      // filters never run for that request.
      EnterpriseGatewayFilterProcessor processor = null;
      for (EnterpriseGatewayFilter filter : filters)
      {
        if (filter.isEnabled())
        {
          processor = EnterpriseGatewayFilterFactory
              .createFilterProcessorObject(filter);
          processor.processFilter(httpState, filter, configAlert,
              internalRequestHeader);
        }
      }
    }
  }

  /**
   * Returns whether this rule has no enabled filter
   * 
   * @return true if no filter of this rule is enabled
   */
  private boolean isEmptyRule()
  {
    for (EnterpriseGatewayFilter filter : filters)
    {
      if (filter.isEnabled())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Verifies if the rule should be applied depending on the request type and
   * resourcePath
   * 
   * @param requestURL
   *          the URL of the current request
   * @return true if rule is applicable else false
   */
  private boolean isRuleApplyForRequestType(String requestURL)
  {
    // "ALL" skips both the directive check and the resource path check.
    if ("ALL".equals(requestType))
    {
      return true;
    }

    String directive = "";
    String serviceUrl = "";

    // The text before the first "/" is the directive and the rest is the service URL. For example,
    // "rest/a/b" gives "rest" and "a/b". A URL with no "/" leaves both empty and so matches no
    // request type.
    if (requestURL != null && requestURL.indexOf("/") != -1)
    {
      directive = (requestURL == null || requestURL.length() == 0) ? directive
          : requestURL.substring(0, requestURL.indexOf("/"));
      serviceUrl = requestURL.substring(requestURL.indexOf("/") + 1);
    }

    // If the directive are same as invoke, rest or soap or ws, then try to match the request
    // type
    if ((("invoke".equals(directive)
        || INVOKE_DIRECTIVE.equalsIgnoreCase(directive))
        && "INVOKE".equals(requestType))
        || (("rest".equals(directive)
            || REST_DIRECTIVE.equals(directive))
            && "REST".equals(requestType))
        || (("soap".equals(directive)
            || SOAP_DIRECTIVE.equals(directive))
            && "SOAP".equals(requestType))
        || (WS_DIRECTIVE.equals(directive)
            && "SOAP".equals(requestType)))
    {
      return EnterpriseGatewayUtil.isPatternMatches(serviceUrl,
          getResourcePath(), getResourcePathPattern());
    }
    return false;
  }

  /**
   * Sets the value for the EnterpriseGatewayRule from the given IData object
   * 
   * @param idata
   *          {@link com.wm.data.IData}
   * @throws ValidationException
   *           in case of invalid value
   */
  public void setIData(IData idata) throws ValidationException
  {
    IDataMap ruleMap = new IDataMap(idata);
    name = ruleMap.getAsString("ruleName");
    description = ruleMap.getAsString("ruleDescription");
    isEnabled = ruleMap.getAsBoolean("isRuleEnabled");
    requestType = ruleMap.getAsString("requestType");
    setResourcePath(ruleMap.getAsString("resourcePath"));
    // The pattern has to be rebuilt after the path is normalized; setResourcePath on its own
    // leaves the old pattern in place.
    setResourcePathPattern(getPattern(getResourcePath()));
    action = ruleMap.getAsString("action");
    String errMsg = ruleMap.getAsString("customErrorMessage");
    if (errMsg == null || errMsg.trim().length() == 0)
    {
      // The fallback text is stored in the field, so the blank case is also handled in
      // getErrorMessage and getIData.
      errorMessage = HTTPMessages.getClientMessage("13");
    }
    else
    {
      errorMessage = errMsg;
    }
    // Filters are appended to the existing list rather than replacing it, so calling this twice on
    // the same rule doubles its filters.
    IData[] filtersData = ruleMap
        .getAsIDataArray("Filters");
    EnterpriseGatewayFilter filter = null;

    if (null != filtersData)
    {
      for (IData filterData : filtersData)
      {
        String filterName = IDataUtil.getString(filterData.getCursor(),
            "filterName");
        // Creation of filter based on filter name
        filter = EnterpriseGatewayFilterFactory.createFilterObject(filterName,
            this);
        if (null != filter)
        {
          // Filter gets its contents from the given data
          filter.setIData(filterData);
          filters.add(filter);
        }
      }
    }
    // Construct the Alert Option object based on the IData data
    alertOption = EnterpriseGatewayAlertOptionFactory.createAlertOption(ruleMap
        .getAsIData("alertOption"));
  }

  /**
   * Returns the compiled Pattern object for the given resource path String
   * 
   * @param resourcePath
   *          the resource path string
   * @return Pattern object for the resource path
   * @throws ValidationException
   *           in case of any error in creating pattern
   */
  private static Pattern getPattern(String resourcePath)
      throws ValidationException
  {
    // The path is split into lines and joined as alternatives. Each line is matched literally,
    // except that "*" is widened to ".*", and the result is compiled case-insensitively.
    if (Strings.isBlank(resourcePath))
    {
      return null;
    }

    final String ALL_CHARACTER = ".*";
    final String REGEX_OR = "|";
    final String LINE_SEPARATOR = "\\r?\\n";

    // Split the resourcePath strings by line return separator
    String[] resourvcePathList = resourcePath.split(LINE_SEPARATOR);

    if (resourvcePathList == null || resourvcePathList.length == 0)
    {
      return null;
    }
    else
    {
      StringBuilder resourcePathPattern = new StringBuilder();
      for (int i = 0; i < resourvcePathList.length; i++)
      {
        String localResourcePath = resourvcePathList[i];
        if (!Strings.isBlank(localResourcePath))
        {
          // quote the path so that regex characters match literally
          localResourcePath = Pattern.quote(localResourcePath);
          // replace * with .*
          if (localResourcePath.indexOf('*') > -1)
          {
            localResourcePath = localResourcePath.replace("*",
                "\\E" + ALL_CHARACTER + "\\Q");
          }
          // construct pattern
          resourcePathPattern.append(localResourcePath).append(REGEX_OR);
        }
      }
      // remove the last occurrence of regex OR (|)
      if (resourcePathPattern.length() > 0)
      {
        resourcePathPattern.deleteCharAt(resourcePathPattern.length() - 1);
      }
      try
      {
        // CASE_INSENSITIVE option ensures that pattern is case insensitive
        return Pattern.compile(resourcePathPattern.toString(),
            Pattern.CASE_INSENSITIVE);
      }
      catch (Exception e)
      {
        // Regex syntax errors are reported as ValidationException, so loading a rule with a bad
        // resource path fails in setIData.
        throw new ValidationException(e);
      }
    }
  }

  /**
   * Returns the {@link com.wm.data.IData} object that represents the properties
   * of this
   * EnterpriseGatewayRule
   * 
   * @return IData object which represents current EnterpriseGatewayRule object
   */
  public IData getIData()
  {
    IDataMap ruleMap = new IDataMap();
    ruleMap.put("ruleName", name);
    ruleMap.put("ruleDescription", getDescription());
    ruleMap.put("isRuleEnabled", Boolean.valueOf(isEnabled()));
    ruleMap.put("requestType",
        getRequestType());
    ruleMap.put("resourcePath",
        getResourcePath());
    ruleMap.put("action", action);
    // The blank-message fallback is repeated here, so the exported data always holds a non-empty
    // custom message.
    if (errorMessage == null || errorMessage.trim().length() == 0)
    {
      ruleMap.put(
          "customErrorMessage",
          HTTPMessages
          .getClientMessage("13"));
    }
    else
    {
      ruleMap.put("customErrorMessage", getErrorMessage());
    }
    int noOfFilters = filters.size();
    IData[] filtersData = new IData[noOfFilters];
    EnterpriseGatewayFilter filter = null;
    // Looping on each filter to get corresponding IData object.
    for (int i = 0; i < noOfFilters; i++)
    {
      filter = filters.get(i);
      filtersData[i] = filter.getIData();
    }
    ruleMap.put("Filters", filtersData);
    // Construct the Alert option data object and adding to the rule
    // map.
    if (null != alertOption)
    {
      ruleMap.put("alertOption",
          alertOption.getIData());
    }
    return ruleMap.getIData();
  }

  /**
   * Returns hashcode of this EnterpriseGatewayRule object. The hash
   * of the rule name is used as hash code.
   * 
   * @return hash code of this rule
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Equality ignores case, so the name is hashed character by character after case folding,
    // which gives rules named "A" and "a" the same hash.
    int nameHash = 0;
    if (name != null)
    {
      for (int i = 0; i < name.length(); i++)
      {
        nameHash = prime * nameHash
            + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
      }
    }
    result = prime * result + nameHash;
    return result;
  }

  /**
   * Determines if this rule object is equal to the given rule object. Rule
   * object names are compared for equality. Rule names are case insensitive.
   * 
   * @param obj
   *          the Object to be compared with the EnterpriseGatewayRule
   * @return flag to say whether these two rule object are equal or not
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Rules are equal by name alone, so two rules with the same name but different filters count
    // as equal.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    EnterpriseGatewayRule other = (EnterpriseGatewayRule) obj;
    if (name == null)
    {
      if (other.name != null)
      {
        return false;
      }
    }
    else if (!name.equalsIgnoreCase(other.name))
    {
      return false;
    }
    return true;
  }

  /**
   * Returns the name of this rule in the string format.
   * 
   * @return String representation of this rule
   */
  @Override
  public String toString()
  {
    return "EnterpriseGatewayRule [name=" + name + "]";
  }

  /**
   * Returns a filter from the configured list of filters based on specified
   * name. If there is no filter of given name in this rule, null is returned.
   * 
   * @param filterName
   *          name of the required filter
   * @return EnterpriseGatewayFilter that corresponds to the given filter name
   */
  public EnterpriseGatewayFilter getFilter(String filterName)
  {
    if (null != filters)
    {
      for (int i = 0; i < filters.size(); i++)
      {
        EnterpriseGatewayFilter enterpriseGatewayFilter = filters.get(i);
        // filterName must not be null, and the match is exact, so it finds the first filter with
        // that name.
        if (filterName.equals(enterpriseGatewayFilter.getName()))
        {
          return enterpriseGatewayFilter;
        }
      }
    }
    return null;
  }

  /**
   * Sets the alert option
   * 
   * @param alertOption
   *          the alert option
   */
  public void setAlertOption(EnterpriseGatewayAlertOption alertOption)
  {
    this.alertOption = alertOption;
  }

  /**
   * @return alert option
   */
  public EnterpriseGatewayAlertOption getAlertOption()
  {
    return alertOption;
  }
}
