package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.util.Values;

/**
 * A specification node; it cannot be invoked.
 */
public class SpecService extends BaseService {

	/**
	 * The node values are set before initAcl so the ACL setup can read them.
	 */
	protected SpecService(Package pkg, NSName name, Values vals) {
		super(pkg, name, NSServiceType.create("spec", "default"));
		setNodeValues(vals);
		initAcl();
	}

	/**
	 * Returns null when no node values are given, instead of building an empty spec.
	 */
	public static SpecService create(Package pkg, NSName name, Values vals) {
		if (vals == null)
			return null;

		return new SpecService(pkg, name, vals);
	}

	@Override
	public Values baseInvoke(Values in) throws Exception {
		// A spec only defines a signature, so every invocation fails.
		throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SPEC_CANNOT_BE_INVOKED, "");
	}

	@Override
	public IData baseInvoke(IData in) throws Exception {
		throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SPEC_CANNOT_BE_INVOKED, "");
	}

	/**
	 * <ul>
	 * <li /> NODE: match the node name against the search string
	 * <li /> FIELD: match the field names in the signature against the search string
	 * <li /> BOTH: match the node name and the fields against the search string
	 * </ul>
	 * 
	 * @param searchCondition encapsulation of search string and search string type
	 * @return the result of the search
	 */
	public SearchResult search(SearchCondition searchCondition) {
		
		SearchResult result = buildSearchResult();
		
		String searchString = searchCondition.getSearchString();
		SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();
		
		// Any other search type adds nothing and returns an empty result.
		switch (searchStringType) {
		case NODE:
			result.addResult(searchNodeName(searchString));
			break;
		case FIELD:
			result.addResult(searchFieldInSignature(searchString, false, null, null));
			break;
		case BOTH:
			result.addResult(searchNodeName(searchString));
			result.addResult(searchFieldInSignature(searchString, false, null, null));
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Searches the signature for the field path given as the search string.
	 * 
	 * @param searchCondition encapsulation of search string and search string type
	 * @return the result of the search or null if there is none
	 */
	public SearchResult searchForPath(SearchCondition searchCondition, Namespace ns) {

		SearchResult result = buildSearchResult();

		String wmPath = searchCondition.getSearchString();
		WmPathItem[] pathItems = WmPathInfo.parsePath(wmPath);

		// search path
		String parentRef = null;
		StringBuilder newWmPath = new StringBuilder();
		// first item of type 4 names the parent reference
		if (pathItems.length > 1 && pathItems[0].getType() == 4) {
			// extract the parent reference name
			if (pathItems[0].getNSName() != null && !pathItems[0].getNSName().isEmpty()) {
				parentRef = pathItems[0].getNSName();
			}
			for (int i=1; i<pathItems.length; i++) {
				newWmPath.append(pathItems[i].toString());
			}
		} else {
			newWmPath.append(wmPath);
		}
		result.addResult(searchFieldInSignature(newWmPath.toString(), true, parentRef,
				getRefactorLocationInSignature(searchCondition.getOriginalPath())));

		// Unlike search, an empty match returns null instead of an empty result.
		if (result.getItems().isEmpty())
			return null;
		else
			return result;
	}

	/**
	 * Build and return the sub path based on the {@link ServicePathInfo}.
	 * 
	 * @param absolutePath the absolutePath 
	 * @return sub path of the last path item, or null if it cannot be parsed
	 */
	@Override
	public String createSubPath(String absolutePath) {
		try {
			ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(absolutePath);
			// Takes the sub path of the last item; a parse failure or an empty array yields null.
			return items[items.length - 1].getSubPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
