package com.wm.app.b2b.ws.wsdl;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The WSDLDocTypeModel models a wsdlDoc document with one or more services, each service consists of one or more ports, 
 * each port references a binding. Each binding has one or more operations. Each operation in turn refers to a wsdlDoc record reference. The document
 * structure looks like the following:</p>
 * 
 * <pre>
 *          &lt;wsdlDoc&gt;
 *              &lt;services&gt;...&lt;/services&gt;
 *              ...
 *          &lt;/wsdlDoc&gt;    
 * 
 * </pre>
 * 
 * An IDataCodable style interface is implemented for the {@link WSDLDocTypeModel} and corresponding sub-classes.
 * 
 */
public class WSDLDocTypeModel implements IDataCodable {

	/**
	 * Serialized under the key "services", in the order the services were added.
	 */
	private List<Service> services = new ArrayList<Service>();
	
	/**
	 * Utility method to convert an array of objects (T[]) into a List<T> object (ArrayList<T>)
	 * 
	 * @param a array of objects
	 * @return ArrayList<T> object
	 */
	private static <T> List<T> asList(T ... a)
	{
		// A null array gives an empty mutable list. Otherwise the elements are copied one by one,
		// so later changes to the array do not show in the list.
		if(null == a) {
			return new ArrayList<T>();
		}
		ArrayList<T> list = new ArrayList<T>(a.length);
		for (T t : a) {
			list.add(t);
		}
		return list;
	}

	/**
	 * Encapsulates a WSDL defined service. A service is comprised of one or more {@link Port}s
	 * which represent one or more binding types each with a unique addresslocation.
	 */
	public static class Service implements IDataCodable
	{
		private QName svcName;
		private List<Port> ports = new ArrayList<Port>();
		
		/**
		 * Used only when reading from IData. The name stays null until setIData supplies
		 * "serviceName".
		 */
		private Service() {
		}

		/**
		 * Service object constructor
		 * 
		 * @param svcName a unique qualified name within the wsdl namespace for this service
		 * @param ports a list of one or more {@link Port} objects.
		 */
		private Service(QName svcName, List<Port> ports)
		{
			this.svcName = svcName;
			this.ports = ports;
		}

		/**
		 * Service object constructor
		 * 
		 * @param svcName a unique qualified name within the wsdl namespace for this service
		 * @param pa a list of one or more {@link Port} objects.
		 * @return a {@link Service} object
		 */
		public static Service create(QName svcName, Port[] pa)
		{
			// A null port array becomes an empty list. Null elements stay in it and are skipped by
			// getPort.
			return new Service(svcName, WSDLDocTypeModel.asList(pa));
		}
		
		/**
		 * Retrieve a list of ports associated with this service.
		 * 
		 * @return an array of {@link Port} objects.
		 */
		public Port[] getPorts()
		{
			if (ports != null) 
			{
				return ports.toArray(new Port[ports.size()]);
			} else
			{
				// Not reached when the service is built here, because ports is never set to null.
				return new Port[0]; // Empty Array instead of null
			}
		}

		/**
		 * Retrieve a {@link Port} object by name
		 * 
		 * @param ncName a {@link Port} name used to lookup a {@link Port} object.
		 * @return returns a {@link Port} object by name.
		 */
		public Port getPort(String ncName)
		{
			// Returns the first port whose name equals ncName. A null ncName never matches.
			Port[] pa = this.getPorts();
			if (pa!=null)
			{
				Port p = null;
				String temp = null;
				for (int i = 0; i < pa.length; i++)
				{
					p = pa[i];
					// temp keeps its value when p is null. A null entry right after a matching
					// port can therefore return null as soon as that name matches.
					if (p != null) temp = p.getName();
					if (temp != null && temp.equals(ncName))
					{
						return p;
					}
				}
			}
			return null;
		}

		/**
		 * Retrieve the qualified name assigned to this {@link Service}
		 * 
		 * @return QName object
		 */
		public QName getQName()
		{
			return svcName;
		}

		/**
		 * Internally add a {@link Port} object to this service.
		 * 
		 * @param port a {@link Port} object
		 */
		private void addPort(Port port) {
			// Null ports are dropped while reading IData.
			if(null != port)
				ports.add(port);
		}
		
		public void setIData(IData idata) {
			IDataMap dataMap = new IDataMap(idata);
			IData qNameValues = dataMap.getAsIData("serviceName");
			if(null != qNameValues)
				this.svcName = QName.create(qNameValues);
			
			// "ports" must be present: a missing array causes a NullPointerException in the loop.
			IData[] idataPortArray = dataMap.getAsIDataArray("ports");
			for(int i=0;i<idataPortArray.length;i++) {
				Port port = new Port();
				port.setIData(idataPortArray[i]);
				addPort(port);
			}
		}
		
		public IData getIData() {
			IDataMap data = new IDataMap();
			// Throws when the service name is null, for example after reading IData without
			// "serviceName".
			data.put("serviceName", getQName().getAsData());
			
			Port[] portArray = getPorts();
			IData[] idataPortArray = new IData[portArray.length];
			for(int i=0;i<portArray.length;i++) {
				idataPortArray[i] = portArray[i].getIData();
			}
			data.put("ports",idataPortArray);
			return data.getIData();
		}
	}
	
	/**
	 * Port model type representation.
	 *
	 */
	public static class Port implements IDataCodable
	{
		private String name;
		private String addressLocation;
		private Binding binding;
		
		public Port() {
			
		}
		public Port(String name, String addressLocation, Binding binding)
		{
			this.name = name;
			this.addressLocation = addressLocation;
			this.binding = binding;
		}
		
		public Binding getBinding() {
			return binding;
		}
		public String getName()
		{
			return name;
		}
		public String getAddressLocation()
		{
			return addressLocation;
		}
		
		/**
		 * Always creates a Binding. The binding's setIData needs the "binding" entry to be
		 * present.
		 */
		public void setIData(IData idata) {
			IDataMap dataMap = new IDataMap(idata);
			this.name=dataMap.getAsString("name");
			this.addressLocation=dataMap.getAsString("addressLocation");
			this.binding = new Binding();
			this.binding.setIData(dataMap.getAsIData("binding"));
		}
		
		public IData getIData()
		{
			IDataMap dataMap = new IDataMap();
			dataMap.put("name", getName());
			dataMap.put("addressLocation",getAddressLocation());
			// Throws when the binding is null, which the public three-argument constructor allows.
			dataMap.put("binding",getBinding().getIData());
			return dataMap.getIData();
		}
	}

	/**
	 * Encapsulates a WSDL defined binding. A binding references a portType and a set of operations. The binding
	 * represents the protocol in use (ie soap/binding).
	 */
	public static class Binding implements IDataCodable
	{
		private QName _bindingName;
		private QName _portTypeName;

		private List<Operation> _boperations;
		
		private Binding() {
		}

		/**
		 * Creates an instance of a Binding object
		 * 
		 * @param bindingName a unique name within the wsdl namespace
		 * @param portTypeName a reference to a qualified portType that defines the operations
		 * @param operations a list of one or more Operation objects.
		 */
		private Binding(QName bindingName, QName portTypeName, List<Operation> operations)
		{
			this._bindingName = bindingName;
			this._portTypeName = portTypeName;
			_boperations = operations;
		}
		
		/**
		 * Creates an instance of a Binding object
		 * 
		 * @param bindingName a unique name within the wsdl namespace
		 * @param portTypeName a reference to a qualified portType that defines the operations
		 * @param oa a list of one or more Operation objects.
		 */
		public static Binding create(QName bindingName, QName portTypeName, Operation[] oa) {
			return new Binding(bindingName, portTypeName, WSDLDocTypeModel.asList(oa));
		}

		/**
		 * Retrieves the list of operations associated with this Binding.
		 * 
		 * @return an array of Operation objects.
		 */
		public Operation[] getOperations()
		{
			// A null list gives an empty array, so the null check in getOperation never fails.
			if (_boperations != null) return _boperations.toArray(new Operation[_boperations.size()]);
			return new Operation[0];
		}
		
		/**
		 * Find an Operation by name
		 * 
		 * @param ncName an operation name to fetch from this binding
		 * @return an Operation object.
		 */
		public Operation getOperation(String ncName)
		{
			Operation[] oa = this.getOperations();
			if (oa!=null)
			{
				Operation o = null;
				String temp = null;
				for (int i = 0; i < oa.length; i++)
				{
					o = oa[i];
					// As in getPort, temp carries over a null entry, and a null ncName never
					// matches.
					if (o != null) temp = o.getName();
					if (temp != null && temp.equals(ncName))
					{
						return o;
					}
				}
			}
			return null;
		}

		/**
		 * Returns the assigned/generated QName assigned to this binding.
		 * 
		 * @return a QName instance
		 */
		public QName getQName()
		{
			return _bindingName;
		}

		/**
		 * Returns the reference to the qualified portType this binding supports.
		 * 
		 * @return a QName instance
		 */
		public QName getPortTypeQName()
		{
			return _portTypeName;
		}

		/**
		 * Internally adds an additional operation to this binding.
		 * 
		 * @param o an Operation object
		 */
		private void addOperation(Operation o) {
			// The list is created lazily, because the private no-argument constructor leaves it
			// null until IData is read.
			if(null != _boperations)
				_boperations.add(o);
			else {
				_boperations=new ArrayList<Operation>();
				_boperations.add(o);
			}
		}
		
		public void setIData(IData idata) {
			IDataMap dataMap = new IDataMap(idata);
			// Both QNames are required. "operations" must also be present, or the loop throws a
			// NullPointerException.
			_bindingName=QName.create(dataMap.getAsIData("bindingName"));
			_portTypeName=QName.create(dataMap.getAsIData("portTypeName"));
			
			IData[] operationsIData = dataMap.getAsIDataArray("operations");
			for(int i=0;i<operationsIData.length;i++) {
				Operation operation = new Operation();
				operation.setIData(operationsIData[i]);
				this.addOperation(operation);
			}
		}
		
		public IData getIData()
		{
			IDataMap dataMap = new IDataMap();
			// Throws when either QName is null.
			dataMap.put("bindingName", getQName().getAsData());
			dataMap.put("portTypeName",getPortTypeQName().getAsData());
			
			Operation[] operations = getOperations();
			IData[] operationsIData = new IData[operations.length];
			for(int i=0;i<operations.length;i++) {
				operationsIData[i]=operations[i].getIData();
			}
			dataMap.put("operations",operationsIData);
			return dataMap.getIData();
		}
	}
	
	/**
	 * Internal model type representation of the binding operation with additional
	 * information describing the input and output signature to be used with this
	 * WSDL service.
	 *
	 */
	public static class Operation implements IDataCodable
	{
		private String _name;
		private String _soapAction;
		private SignaturePart _inputSignature;
		private SignaturePart _outputSignature;
		
		public Operation() {
			
		}
		
		public Operation(String opName,String soapAction, SignaturePart inputSignaturePart, SignaturePart outputSignaturePart)
		{
			this._name = opName;
			this._soapAction = soapAction;
			this._inputSignature = inputSignaturePart;
			this._outputSignature = outputSignaturePart;
		}
		
		public String getName()
		{
			return _name;
		}
		
		public String getSOAPAction()
		{
			return _soapAction;
		}
		
		public SignaturePart getInputSignaturePart()
		{
			return _inputSignature;
		}
		
		public SignaturePart getOutputSignaturePart()
		{
			return _outputSignature;
		}
		
		public void setIData(IData idata) {
			IDataMap dataMap = new IDataMap(idata);
			// Uses getAsNonEmptyString for the name and the body, unlike the other keys read with
			// getAsString.
			this._name = dataMap.getAsNonEmptyString("name");
			this._soapAction = dataMap.getAsString("soapAction");
			// Both signatures are always created, and "inputSignature" and "outputSignature" must
			// both be present.
			this._inputSignature = new SignaturePart();
			this._inputSignature.setIData(dataMap.getAsIData("inputSignature"));
			this._outputSignature = new SignaturePart();
			this._outputSignature.setIData(dataMap.getAsIData("outputSignature"));
		}
		
		public IData getIData()
		{
			IDataMap dataMap = new IDataMap();
			dataMap.put("name",_name);
			
			// soapAction is left out when it is null, so reading it back gives null again.
			if(null != _soapAction) {
				dataMap.put("soapAction",_soapAction);
			}
			
			// Throws when either signature is null, which the four-argument constructor allows.
			dataMap.put("inputSignature", _inputSignature.getIData());
			dataMap.put("outputSignature",_outputSignature.getIData());
			return dataMap.getIData();
		}
	}

	/**
	 * Component of an input and output signature for a given WSDLDocType Operation.
	 * Defines the body block and any header and fault blocks by record name.
	 *
	 */
	public static class SignaturePart implements IDataCodable
	{
		private String _body;
		/**
		 * The default lists let addHeader and addFault work on an object built with the
		 * no-argument constructor.
		 */
		private List<String> _headers = new ArrayList<String>();
		private List<String> _faults = new ArrayList<String>();
		
		public SignaturePart() {
			
		}
		
		public void addHeader(String header) {
			_headers.add(header);
		}
		
		public void addFault(String fault) {
			_faults.add(fault);
		}
		
		public SignaturePart(String body, String[] headers, String[] faults)
		{
			this._body = body;
			// Null arrays give empty lists, so addHeader and addFault still work after this
			// constructor.
			_headers = WSDLDocTypeModel.asList(headers);
			_faults = WSDLDocTypeModel.asList(faults);
		}
		
		public String getBody()
		{
			return _body;
		}
		
		public void setBody(String body) {
			this._body = body;
		}
		
		public String[] getHeaders()
		{
			if(_headers == null) return new String[0];
			return _headers.toArray(new String[_headers.size()]);
		}
		
		public String[] getFaults()
		{
			if(_faults == null) return new String[0];
			return _faults.toArray(new String[_faults.size()]);
		}
		
		public void setIData(IData idata) {
			IDataMap dataMap = new IDataMap(idata);
			this._body=dataMap.getAsNonEmptyString("body");
			// Missing "headers" or "faults" arrays give empty lists through asList.
			this._headers = WSDLDocTypeModel.asList(dataMap.getAsStringArray("headers"));
			this._faults = WSDLDocTypeModel.asList(dataMap.getAsStringArray("faults"));
		}
		
		public IData getIData()
		{
			IDataMap dataMap = new IDataMap();
			dataMap.put("body", _body);
			// Empty header and fault lists are not written, and reading them back gives empty
			// lists again.
			if(_headers != null && !_headers.isEmpty()) {
				dataMap.put("headers",_headers.toArray(new String[_headers.size()]));
			}
			if(_faults != null && !_faults.isEmpty()) {
				dataMap.put("faults",_faults.toArray(new String[_faults.size()]));
			}
			return dataMap.getIData();
		}
	}
	
	/**
	 * Appends to the existing services instead of replacing them, so reading twice duplicates
	 * them. "services" must be present.
	 */
	public void setIData(IData idata) {
		IDataMap dataMap = new IDataMap(idata);
		IData[] servicesIDataArray = dataMap.getAsIDataArray("services");
		for(IData servicesIData : servicesIDataArray) {
			Service service = new Service();
			service.setIData(servicesIData);
			addService(service);
		}
	}
	
	public void addService(Service service) {
		services.add(service);
	}
	
	/**
	 * Always writes the "services" key, even when the array is empty.
	 */
	public IData getIData() {
		IDataMap dataMap = new IDataMap();
		List<IData> servicesIDataArray = new ArrayList<IData>(services.size());
		for(Service service : services) {
			servicesIDataArray.add(service.getIData());
		}
		dataMap.put("services", servicesIDataArray.toArray(new IData[servicesIDataArray.size()]));
		return dataMap.getIData();
	}
}
