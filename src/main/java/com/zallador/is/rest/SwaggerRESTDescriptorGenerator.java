package com.zallador.is.rest;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTDescriptorGenerator;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RESTResponse;

import io.swagger.models.ArrayModel;
import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.util.Yaml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class has all logic required to generate 
 * swagger specific REST descriptor. It uses 
 * the swagger library.
 *
 */

public class SwaggerRESTDescriptorGenerator implements RESTDescriptorGenerator {
	
	/**
	 * One Swagger model is filled per instance; calling getRESTDescriptor twice re-adds the same
	 * paths and definitions to this object.
	 */
	private Swagger swagger = null;
	private NSRESTDescriptor nsRESTDescriptor = null;
	
	public SwaggerRESTDescriptorGenerator(NSRESTDescriptor nsNode) {
		swagger = new Swagger();
		nsRESTDescriptor = nsNode;
	}
	
	@Override
	public RESTDescriptorGenerator createInstance(NSRESTDescriptor nsNode) {
		return new SwaggerRESTDescriptorGenerator(nsNode);
	}
	
	/**
	 * Converts string scheme to swagger specific type 
	 * @param schemes list of protocol schemes
	 * @return List of {@link Scheme}
	 */
	private List<Scheme> covertStringToSchemes (List<String> schemes) {
		if (schemes != null) {
		   List<Scheme> convertedScheme = new ArrayList<Scheme>();
		   for (String scheme : schemes) {
			  // Matching ignores case, so "HTTP" and "Https" both map; any other scheme string is
			  // dropped without error.
			  if ("http".equalsIgnoreCase(scheme)) {
				 convertedScheme.add(Scheme.HTTP);
			  } else if ("https".equalsIgnoreCase(scheme)){
				 convertedScheme.add(Scheme.HTTPS);
			  }
		   }
		   return convertedScheme;
		}
		
		// A null input gives null rather than an empty list, and hasElements treats both the same.
		return null;
	}
	
	/**
	 * Checks for number of elements in the list and returns true if list size is greater than 0
	 * @param list
	 * @return
	 */
	private boolean hasElements(List list) {
		return list != null && list.size() > 0;
	}
	
	/**
	 * Updates swagger specific general info object, which contains details like host, base path 
	 * etc.
	 * @param generalInfo {@link RESTGeneralInfo}
	 */
	private void updateGeneralInfo(RESTGeneralInfo generalInfo) {
		if (generalInfo != null) {
			
			swagger.setHost(generalInfo.getHostName());
			swagger.setBasePath(generalInfo.getBasePath());
			
			List<Scheme> schemes = covertStringToSchemes(generalInfo.getSchemes());
			// Schemes, consumes and produces are only set when non-empty, so an empty list leaves
			// the Swagger field unset instead of writing an empty array.
			if (hasElements(schemes)) {
				swagger.setSchemes(schemes);
			}
			
			if (hasElements(generalInfo.getConsumes())) {
				swagger.setConsumes(generalInfo.getConsumes());
			}
			if (hasElements(generalInfo.getProduces())) {
				swagger.setProduces(generalInfo.getProduces());
			}

		}
	}
	
	/**
	 * Updates swagger specific application info  
	 * @param appInfo
	 */
	private void updateApplicationInfo (RESTApplicationInfo appInfo) {
		if (appInfo != null) {
			Info info = new Info();
			String title= appInfo.getTitle(); 
			// A blank or null title is replaced with a single space so the info object always has
			// a non-empty title.
			if (title == null || title.trim().length() == 0) {
				title = " ";
			}
			info.setTitle(title);
			info.setDescription(appInfo.getDescription());
			info.setVersion(appInfo.getAppVersion());
			swagger.setInfo(info);
		}
	}
	
	/**
	 * Updates swagger resource object which contains resource URL and with all supported operation details 
	 * @param restResource {@link RESTResource}
	 */
	private void updateRESTResource(RESTResource restResource) {
		Path path = new Path();
		Collection<RESTOperation> operations = restResource.getOperations().values();
		for (RESTOperation operation : operations) {
			Operation swaggerOperation = createOperation(operation);
			// Each operation type holds one slot on the Path, so a second operation of the same
			// type overwrites the first; DEFAULT operations are not added to the path.
			switch (operation.getOperationType()) {
			case GET:
				path.setGet(swaggerOperation);
				break;
			case PUT:
				path.setPut(swaggerOperation);
				break;
			case POST:
				path.setPost(swaggerOperation);
				break;
			case PATCH:
				path.setPatch(swaggerOperation);
				break;
			case DELETE:
				path.setDelete(swaggerOperation);
				break;
			case DEFAULT: 
				//TODO: Need to find the way to support default
				System.out.println("NEED TO HAVE SUPPORT FOR THIS");
				break;
			}
		}
		// The path is registered even when it holds no operations.
		swagger.path(restResource.getResourcePath(), path);
	}
	
	/**
	 * Create swagger property for the {@link RESTParam}. Property can be normal property or 
	 * reference property (reference object of {@link RESTDefinition}) or array of  normal property 
	 * or reference property. If you only want to create normal property or reference property only 
	 * then use {@link #createProperty(RESTParam, boolean)} otherwise use this generic {@link #createProperty(RESTParam)}
	 * @param param
	 * @return
	 */
	private Property createProperty(RESTParam param) {
		return createProperty(param, true);
	}
	
	/**
	 * Creates swagger specific property, either normal property or reference property. 
	 * Array of either normal property or reference property is created only if 
	 * parameter is array type and createArrayProperty is true.
	 * @param param
	 * @param createArrayProperty
	 * @return
	 */
	private Property createProperty(RESTParam param, boolean createArrayProperty) {
		
		Property prop = SwaggerElementsFactory.creatProperty(param.getType());
		
		if (prop != null) {
			prop.setName(param.getName());

			if (param.getDescription() != null && param.getDescription().trim().length() > 0) {
				prop.setDescription(param.getDescription());
			}
			prop.setRequired(param.isRequired());

			// A reference property carries no description of its own; asDefault sets it to point
			// at the referenced definition.
			if (prop instanceof RefProperty) {
				RefProperty refProperty = (RefProperty) prop;
				prop.setDescription(null);
				refProperty.asDefault(param.getReferenceDefinition());        
			}
			
			// When wrapped in an array, the description moves off the item, and required is copied
			// onto the array because the outer property is what the parent sees.
			if (createArrayProperty && param.isArray()) {
				prop.setDescription(null);
				Property arrayProperty = new ArrayProperty(prop);
				arrayProperty.setRequired(param.isRequired());
				prop = arrayProperty;
			}
		}
		return prop;
	}
	
	/**
	 * Creates swagger specific definition, which provides REST operation reference to 
	 * provide REST resource input or output definition
	 * @param restDefinition
	 */
	private void updateRESTDefinition(RESTDefinition restDefinition) {
		Model model = new ModelImpl();
		Map<String, Property> map = new HashMap<String, Property>();
		Collection<RESTParam> params = restDefinition.getParameters().values();
		for (RESTParam param : params) {    	  
			Property prop = createProperty(param);
			if (prop != null) {
				// Keyed by param name, so two params with the same name leave only the last one.
				map.put(param.getName(), prop);
			}
		}
		model.setProperties(map);
		// Definitions are keyed by NS name; a repeated name replaces the earlier model.
		swagger.addDefinition(restDefinition.getNsName(), model);
    }
	
	/**
	 * Creates swagger specific operation used in the resource
	 * @param restOperation
	 * @return
	 */
	private Operation createOperation(RESTOperation restOperation) {
		
		Operation operation = new Operation();
		operation.setDescription(restOperation.getDescription());
		
		if (hasElements(restOperation.getConsumes())) {
		   operation.setConsumes(restOperation.getConsumes());
		}
		
		if (hasElements(restOperation.getProduces())) {
		   operation.setProduces(restOperation.getProduces());
		}
		
		Collection<RESTParam> params = restOperation.getParameters().values();
		for (RESTParam param : params) {
			operation.addParameter(createParameter(param));
		}
		Collection<RESTResponse> responses = restOperation.getResponses().values();
		for (RESTResponse response :  responses) {
			// Every response gets the same response param as its schema, limited by returnOutput
			// on each response.
			operation.addResponse(response.getStatusCode(), createResponse(response, restOperation.getResponseParam()));
		}
		return operation;
	}
	
	/**
	 * Update parameter information which is common for any {@link RESTParam}, like input parameter of any 
	 * source type (Body, Query etc)
	 * @param restParam
	 * @param param
	 */
	private void updateParameter(RESTParam restParam, Parameter param) {
		param.setName(restParam.getName());
		param.setDescription(restParam.getDescription());
		param.setRequired(restParam.isRequired());		
	}
	
	/**
	 * Create parameter for the operation. Availability of the parameter 
	 * depends on the operation and source. For example some parameter may
	 * be required at Body some may be at header etc.
	 * @param restParam
	 * @return
	 */
	private Parameter createParameter(RESTParam restParam) {
		
		Parameter param = SwaggerElementsFactory.createParameter(restParam.getSource());
		updateParameter(restParam, param);
		Property prop = null;
		
		// Reference types are always emitted as body parameters, whatever source was declared,
		// because only a BodyParameter can carry a schema model.
		if (restParam.getType() == RESTParamType.REFERENCE) {
			if (!(param instanceof BodyParameter)) { //reference parameters are always placed in the body
				param = SwaggerElementsFactory.createParameter(RESTParamSourceType.BODY);
				// The replacement parameter starts empty, so name, description and required must
				// be copied again.
				updateParameter(restParam, param);
			}
			BodyParameter bodyParam = (BodyParameter) param; //All swagger related opertaion for reference should be at body
			if (restParam.isArray()) {
				// Array references use createProperty with false so the item stays a single
				// reference and the array comes from ArrayModel instead of a nested ArrayProperty.
				prop = createProperty(restParam, false);
				ArrayModel arrayModel = new ArrayModel();
				arrayModel.setItems(prop);
				bodyParam.setSchema(arrayModel);
			} else {
				RefModel refModel = new RefModel();
				refModel.set$ref(restParam.getReferenceDefinition());
				bodyParam.setSchema(refModel);
			}
		} else if (param instanceof AbstractSerializableParameter) {
			prop = createProperty(restParam);
			AbstractSerializableParameter serializableParam = (AbstractSerializableParameter)param;
			serializableParam.setProperty(prop);
		} 

		return param;
	}
	
	/**
	 * Creates swagger specific response object
	 * @param restResponse
	 * @param restParam
	 * @return
	 */
	private Response createResponse(RESTResponse restResponse, RESTParam restParam) {
        Response response = new Response();
        response.setDescription(restResponse.getDescription());
        
        // A schema is only attached when there is a response param and this response is marked to
        // return output.
        if (restParam != null && restResponse.returnOutput()) {
           Property prop = createProperty(restParam);
           if (prop != null) {
        	   response.setSchema(prop);
           }
		}  
        return response;
	}
	
	@Override
	public String getRESTDescriptor() throws Exception {
		
		// Definitions are added before resources, though the references are by name and do not
		// depend on this order.
		RESTGeneralInfo generalInfo = nsRESTDescriptor.getGeneralInfo();
		updateGeneralInfo(generalInfo);
		
		RESTApplicationInfo appInfo = nsRESTDescriptor.getAppInfo();
		updateApplicationInfo(appInfo);
		
		Collection<RESTDefinition> restDefinitions = nsRESTDescriptor.getRESTDefinitions().values();
		for (RESTDefinition restDefinition : restDefinitions) {
			updateRESTDefinition(restDefinition);
		}
		
		Collection<RESTResource> restResources = nsRESTDescriptor.getRESTResources().values();
		for (RESTResource restResource : restResources) {
			updateRESTResource(restResource);
		}
		
		try {
			ObjectWriter writer = Yaml.pretty();
			return writer.writeValueAsString(swagger);
		} catch (Exception ex) {
			// Any serialization failure is rethrown as a plain Exception wrapping the cause.
			throw new Exception(ex);
		}
		
	}
	
	@Override
	public void writeRESTDescriptor(NSRESTDescriptor nsNode, Writer writer) throws IOException {
		
	}
}
