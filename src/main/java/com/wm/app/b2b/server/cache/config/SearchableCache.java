/*
 * Builds an Ehcache Searchable configuration from a cache's IDataMap settings when the object is
 * constructed. The key, value and dynamic indexing flags are set first, then the search attributes
 * are added. Attributes come either from parallel arrays with one entry per attribute, or, when no
 * list exists, from the single attribute_text and class_expression keys. Each attribute is an
 * expression or an extractor class, chosen by a classN key. initializeDynamicAttributeExtractor
 * reads the dynamic indexing flag already set on searchable, so it belongs after construction.
 */
package com.wm.app.b2b.server.cache.config;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;

public class SearchableCache {
	/**
	 * Human-readable form of the characters that regExp matches, passed to the validator alongside
	 * it.
	 */
	private static final String SPECIAL_CHAR_LIST = "(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /";

	/**
	 * An alternation of single characters, escaped where they are special in a regex, matching any
	 * one character in SPECIAL_CHAR_LIST.
	 */
	private static String regExp = " |\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|'|\\<|\\>|,|/";

	Searchable searchable = new Searchable();

	private final IDataMap iData;

	SearchableCache(IDataMap iData) throws ValidationException {
		this.iData = iData;
		initializeSearchable();
	}

	private void initializeSearchable() throws ValidationException {

		searchable.setKeys(iData.getAsBoolean("searchableKey"));
		searchable.setValues(iData.getAsBoolean("searchableValue"));
		Boolean dynamicIndexing = iData.getAsBoolean("dynamicIndexing");
		searchable.setAllowDynamicIndexing(dynamicIndexing);
		initializeAttributeList();

	}

	private void initializeAttributeList() throws ValidationException {
		String[] attributeList = iData.getAsStringArray("attribute_textList");
		String[] classOrExpressionList = iData.getAsStringArray("class_expressionList");
		String[] propertiesList = iData.getAsStringArray("propertiesList");

		SearchAttribute searchAttribute = null;
		if (null == attributeList) {

			searchAttribute = createSingleSearchableAttribute();
			if (null != searchAttribute) {
				searchable.addSearchAttribute(searchAttribute);
			}
		} else {

			int index = 0;
			int indexPropList = 0;
			boolean attributeExp = true;
			String properties = null;

			for (String attributeName : attributeList) {
				attributeExp = true;

				// The classN keys are one-based, so the attribute at index 0 is checked against
				// class1. Properties are consumed in order only by class-based entries: for
				// attributes [a, b, c] with class1 and class3 set to "class", a takes
				// propertiesList[0] and c takes propertiesList[1].
				if ("class".equals(iData.getAsString("class" + (index + 1)))) {
					if (null == propertiesList) {
						properties = iData.getAsString("properties");
					} else {
						properties = propertiesList[indexPropList];
						indexPropList++;
					}
					attributeExp = false;
				}

				// Blank names are skipped but index still advances, which keeps
				// classOrExpressionList and the classN keys aligned with attributeList.
				if (!Strings.isBlank(attributeName)) {

					// The attribute is added only when the validator returns a non-null value.
					if (null != ValidationsUtil.validateForSpecialChars("search attribute name", attributeName, regExp,
							SPECIAL_CHAR_LIST)) {

						searchAttribute = createSearchable(attributeName, classOrExpressionList[index], properties,
								attributeExp);
						searchable.addSearchAttribute(searchAttribute);
					}
				}
				index++;
			}
		}
	}


	private SearchAttribute createSingleSearchableAttribute() throws ValidationException {
		
		SearchAttribute searchAttribute;
		String name = iData.getAsString("attribute_text");

		if (Strings.isBlank(name)) {
			return null;
		}

		// Here the validator's return value is not checked; only a thrown ValidationException
		// stops the attribute.
		ValidationsUtil.validateForSpecialChars("search attribute name", name, regExp, SPECIAL_CHAR_LIST);
		String classOrExpression = iData.getAsString("class_expression");
		String properties = iData.getAsString("properties");
		searchAttribute = new SearchAttribute();
		searchAttribute.name(name);

		// The single-attribute form always consults class1.
		if ("class".equals(iData.getAsString("class1"))) {
			loadClass(classOrExpression);
			searchAttribute.className(classOrExpression);
			searchAttribute.properties(properties);
		} else {
			searchAttribute.expression(classOrExpression);
		}
		return searchAttribute;
	}

	private SearchAttribute createSearchable(String attributeName, String classOrExp, String properties,
			boolean attributeExp) {

		SearchAttribute searchAttribute = new SearchAttribute();
		searchAttribute.name(attributeName);
		if (attributeExp) {
			searchAttribute.expression(classOrExp);
		} else {
			// A class that cannot be loaded is reported by loadClass but is still set as the class
			// name.
			loadClass(classOrExp);
			searchAttribute.className(classOrExp);
			searchAttribute.properties(properties);
		}


		return searchAttribute;
	}

	private void loadClass(String classOrExp) {
		try {
			ServerClassLoader.getCurrent().loadClass(classOrExp);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	DynamicAttributesExtractor initializeDynamicAttributeExtractor() {

		DynamicAttributesExtractor extractor = null;
		
		// Returns null in four cases: dynamic indexing is off, no dynamicFieldExtractor is
		// configured, the class cannot be loaded, or it cannot be instantiated. Instantiation
		// needs an accessible no-argument constructor.
		if (searchable.isDynamicIndexingAllowed()) {

			String fieldExtractClass = iData.getAsString("dynamicFieldExtractor");
			if (null != fieldExtractClass) {

				Class<?> dynamicFieldExtractor;
				try {
					dynamicFieldExtractor = ServerClassLoader.getCurrent().loadClass(fieldExtractClass);

					try {
						extractor = (DynamicAttributesExtractor) dynamicFieldExtractor.newInstance();
					} catch (InstantiationException | IllegalAccessException e) {
					}
				} catch (ClassNotFoundException e1) {

				}
			}
		}

		return extractor;
	}

	public Searchable getSearchable() {
		return searchable;
	}

	static boolean isSearchable(IDataMap iData) {
		return iData.getAsBoolean("searchable");
	}
}
