package com.zallador.is.apigateway;

/**
 * Holds at most one request processor for the whole process; the single instance is built in the
 * static block.
 */
public class APIGHandler {

	private APIGRequestProcessor reqProc;
	private static APIGHandler instance;

	static {
		instance = new APIGHandler();
	}

	private APIGHandler() {

	}

	public static APIGHandler getInstance() {
		return instance;
	}

	/**
	 * Use this method to register a Request Processor.
	 * 
	 * @param requestProc
	 *            - RequestProcessor instance
	 */
	public void registerReqProcessor(APIGRequestProcessor requestProc) {
		// A second registration replaces the first; only one processor is kept.
		reqProc = requestProc;
	}

	/**
	 * Use this method to retrieve the registered Request Processor.
	 * 
	 * @return reqProc - registered Request Processor
	 */
	public APIGRequestProcessor getRegisteredReqProcessor() {
		return reqProc;
	}

	/**
	 * Use this method to de-register the request processor that was registered
	 * by calling registerReqProcessor() method.
	 */
	public void deRegisterReqProcessor() {
		// After this, getRegisteredReqProcessor returns null until another processor registers.
		reqProc = null;

	}

}
