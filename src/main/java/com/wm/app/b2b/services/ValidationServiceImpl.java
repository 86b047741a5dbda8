package com.wm.app.b2b.services;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValuesValidator;
import com.wm.lang.xml.Node;
import com.wm.util.LocalizedException;

/**
 * Validation Services.
 */

public class ValidationServiceImpl{

	/** IData: Object to be validated */
	public static final String OBJECT = "object";

	/** IData: String, fully qualified schema name (schemaName) */
	public static final String CONFORMS_TO = "conformsTo";

	/** IData: String, maximum number of schema violations to be reported */
	public static final String MAX_ERRORS = "maxErrors";

	/** IData: String, ignore content setting passed to the validator */
	public static final String IGNORE_CONTENT = "ignoreContent";

	/** IData: String, throw an exception if the object/pipeline fails validation */
	public static final String FAIL_IF_INVALID = "failIfInvalid";

	/** IData: String, verbose setting passed to the validator */
	public static final String VERBOSE = "verbose";

	/** IData: String, name of the schema domain */
	public static final String SCHEMA_DOMAIN = "schemaDomain";

	/** Not Supported */
	static final String NOT_SUPPORTED 			= "Integration Server does not support this type of object in validation ";

	static final String OBJECT_DOES_NOT_EXISTS 	= " - object does not exist";

	/** String: Invalid Object */
	static final String INVALID_OBJECT 			= "INVALID";

	/** String: List of Errors */
	static final String LIST_OF_ERRORS 			= "List of errors: ";

	static final String NULL_OBJECT 			= "\"object\" is null";

	static final String NULL_CONFORMS_TO 		= "conformsTo parmeter is null";

  	/**
	* Validates the pipeline's "object" against the node named by "conformsTo".
	* The validation results are merged into the pipeline unless
	* "failIfInvalid" is set, in which case an invalid object causes an exception.
	*
	* @param args IData pipeline
	* @return IData the pipeline
	*/
	public static final IData validateObject(

		IData args
		)

		throws Exception
		{

		Object 		object 			= null;

		String 		schemaDomain 	= null;

		IDataCursor idc 			= args.getCursor();

		if(idc.first(OBJECT)){

			object = idc.getValue();

		}

		//object is mandatory
		if(object == null){

			throw new LocalizedException(

				ServiceAllExceptionBundle.class,
				ServiceAllExceptionBundle.OBJECT_IS_NULL,
				"");

		}

		NSNode 		node 			= null;

		String 		conformsTo 		= null;

		if(idc.first(CONFORMS_TO)){

			conformsTo = IDataUtil.getString(idc);

		}


		if(conformsTo != null && conformsTo.trim().length() > 0){

			// The cursor still sits on the "conformsTo" entry found above, so this reads the same
			// string that was just checked as non-blank.
			node = Namespace.current().getNode(NSName.create(IDataUtil.getString(idc)));

			if (node == null) {

				String[] sArray = {IDataUtil.getString(idc)};

				throw new LocalizedException(

					ServiceAllExceptionBundle.class,
					ServiceAllExceptionBundle.OBJECT_DOES_NOT_EXISTS,
					"", sArray);
			}
		}
		else if(!(object instanceof Node)){

			throw new LocalizedException(

				ServiceAllExceptionBundle.class,
				ServiceAllExceptionBundle.CONFORMS_PARA_NULL,
				"");

		}

		if(idc.first(SCHEMA_DOMAIN)){

			schemaDomain = IDataUtil.getString(idc);

		}

		// A blank domain counts as no domain, so it matches a schema whose own domain is null.
		if(schemaDomain != null && schemaDomain.trim().equals("")) {

			schemaDomain = null;

		}

		if(node instanceof NSSchema){

			String nodeDomain = ((NSSchema)node).getSchemaDomain();

			// The reference test covers both sides being null; otherwise the names must be equal.
			// A schema with a domain cannot be used without passing that same domain.
			if(schemaDomain != nodeDomain && !(schemaDomain != null && schemaDomain.equals(nodeDomain))) {

				throw new LocalizedException(

					ServiceAllExceptionBundle.class,
					ServiceAllExceptionBundle.SCHEMA_DOMAIN_MISMATCH,
					"");
			}
		}

		Validator validator = Validator.create(object, node, schemaDomain);

		if(validator != null){

			if(idc.first(MAX_ERRORS)){

				// A value that does not parse as an int becomes -1. If the key is absent, the
				// validator's own limit is left as it is.
				int maxErrors = IDataUtil.getInt(idc, -1);

				validator.setMaximumErrors(maxErrors);

	    	}

			if(idc.first(IGNORE_CONTENT)){

				validator.setIgnoreContent(IDataUtil.getBoolean(idc));

			}

			if(idc.first(VERBOSE)){

				validator.setVerbose(IDataUtil.getBoolean(idc));

			}



			validator.setNamespace(Namespace.current());


			// The cast goes through Object so the type test and cast compile whatever the declared
			// relation between the two classes is.
			if ((Object)validator instanceof ValuesValidator) {
				ValuesValidator vv = (ValuesValidator)(Object)validator;
				if (idc.first("useNamespacesOfDocumentType")) {
					vv.setUseDocNs(IDataUtil.getBoolean(idc));
				}
				if (idc.first("nsDecls")) {
					IData nsdecls = IDataUtil.getIData(idc);
					// The namespace declarations are turned into the form used by the
					// "xmlNodeToDocument" query before the validator gets them.
					IData nsdeclList = QueryDocument.createNsDecls(nsdecls, "xmlNodeToDocument");
					vv.setNsDecls(nsdeclList);
				}
			}


			// With no current session, for example outside a service invocation, the validator
			// keeps its default locale.
			Session currentsession = InvokeState.getCurrentSession();

			if (currentsession != null) {

				validator.setLocale(currentsession.getLocale());

			}

			IData result = validator.validate();

			boolean failIfInvalid = false;

			if(idc.first(FAIL_IF_INVALID)){

				failIfInvalid = IDataUtil.getBoolean(idc);

			}

			// When failIfInvalid is set, the results are never merged into the pipeline, whether
			// the object is valid or not.
			if(failIfInvalid){


				IDataCursor rdc = result.getCursor();

				// If the result has no "isValid" entry, nothing is thrown
				if (rdc.first("isValid") && !IDataUtil.getBoolean(rdc)) {
					idc.destroy();
					rdc.destroy();
					throw new Exception(formatResults(result));
				} else {
					rdc.destroy();
				}

			}
			else{

				IDataUtil.merge(result, args);

			}

		idc.destroy();

		return args;

		}

		// Reached only when Validator.create returned null, meaning no validator exists for this
		// object type.
		Object[] oArray = {object};

		throw new LocalizedException(

			ServiceAllExceptionBundle.class,
			ServiceAllExceptionBundle.NOT_SUPPORTED,
			"", oArray);

	}


	/**
	* Validates the pipeline against the node named by "conformsTo".
	* The validation results are merged into the pipeline unless
	* "failIfInvalid" is set, in which case an invalid pipeline causes an exception.
	*
	* @param args IData pipeline
	* @return IData the pipeline
	*/
	public static final IData validatePipeline(

		IData args

		)

		throws Exception
	{
		IData result = null;
 		IDataCursor idc = args.getCursor();
		NSNode node = null;

		if (idc.first(CONFORMS_TO)) {

			node = Namespace.current().getNode(NSName.create(IDataUtil.getString(idc)));

			if (node == null) {

				String[] sArray = {IDataUtil.getString(idc)};

				throw new LocalizedException(

					ServiceAllExceptionBundle.class,
					ServiceAllExceptionBundle.OBJECT_DOES_NOT_EXISTS,
					"", sArray);

			}
		}
		else {

			throw new LocalizedException(

				ServiceAllExceptionBundle.class,
				ServiceAllExceptionBundle.CONFORMS_PARA_NULL,
				"");

		}

		// The whole pipeline is the object validated. Schema domain, verbose and namespace options
		// are not applied here.
		Validator validator = Validator.create(args, node);

		if(validator != null){

			int maxErrors;

			if(idc.first(MAX_ERRORS)){

				maxErrors = IDataUtil.getInt(idc, -1);

			}
			else{
				// Unlike validateObject, the limit is always set here, and -1 is used when
				// "maxErrors" is absent.
				maxErrors = -1;
			}

			validator.setMaximumErrors(maxErrors);

			if(idc.first(IGNORE_CONTENT)){

				validator.setIgnoreContent(IDataUtil.getBoolean(idc));

			}

			Session currentsession = InvokeState.getCurrentSession();

			if (currentsession != null) {

				validator.setLocale(currentsession.getLocale());

			}

			result = validator.validate();


			boolean failIfInvalid = false;

			if(idc.first(FAIL_IF_INVALID)){

				failIfInvalid = IDataUtil.getBoolean(idc);

			}

			if(failIfInvalid){


				IDataCursor rdc = result.getCursor();

				// If the result has no "isValid" entry, nothing is thrown
				if (rdc.first("isValid") && !IDataUtil.getBoolean(rdc)) {
					idc.destroy();
					rdc.destroy();
					throw new Exception(formatResults(result));
				} else {
					rdc.destroy();
				}

			}
			else{

				IDataUtil.merge(result, args);

			}

			idc.destroy();

			return args;

		}

		// Reached only when no validator could be created for the pipeline.
		Object[] oArray = {args};

		throw new LocalizedException(

			ServiceAllExceptionBundle.class,
			ServiceAllExceptionBundle.NOT_SUPPORTED,
			"", oArray);

	}


	/**
	* Returns the pipeline unchanged.
	*
	* @param args IData pipeline
	* @return IData the pipeline
	*/
	public static final IData validateNode(

		IData args

		)

		{

		return args;

	}



	/**
	* Returns the pipeline unchanged.
	*
	* @param args IData pipeline
	* @return IData the pipeline
	*/
	public static final IData validateRecord(

		IData args

		)

		{

		return args;

	}


	/**
	* Returns the pipeline unchanged.
	*
	* @param args IData pipeline
	* @return IData the pipeline
	*/
	public static final IData validateString(

		IData args

		)

		{

		return args;

	}




	/**
	 * Builds the exception text. "INVALID" is written when "isValid" is false or missing. Each
	 * error is then listed as "[index] key=value ...". For example, "[0] code=X path=/a" for the
	 * first error.
	 */
	public static final String formatResults(IData result){

		IDataCursor idc = result.getCursor();

		StringBuffer sb = new StringBuffer();

		boolean isInvalid = false;

		if(idc.first("isValid")){

			isInvalid = IDataUtil.getBoolean(idc);

		}

		if(!isInvalid){

		   sb.append(INVALID_OBJECT+"\n");

		}

		IData[] errors = null;

		if(idc.first("errors")){

		   // "errors" must hold an IData[]; any other type fails this cast.
		   errors = (IData[]) idc.getValue();

		}

		if(errors != null){

		   sb.append(LIST_OF_ERRORS+"\n");

		   for(int index=0; index<errors.length; index++){

		       IDataCursor idcError = errors[index].getCursor();

		       sb.append("["+index+"]");

		       while(idcError.next()){

			   sb.append(" "+idcError.getKey()+"="+IDataUtil.getString(idcError));

		       }

			sb.append("\n");

		   }

		}

		return sb.toString();

	}
}
