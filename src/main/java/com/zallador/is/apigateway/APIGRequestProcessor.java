package com.zallador.is.apigateway;

/**
 * Implementations are registered with APIGHandler, which holds only one at a time.
 */
public interface APIGRequestProcessor {

	/**
	 * Implement this method to act as a request processor in API Gateway.
	 * 
	 * @see <code>APIGState</code> for request/response details.
	 */
	public APIGState processRequest(APIGState apiGatewayState);

	public boolean isMediatorRequest(String reqURL);
}
