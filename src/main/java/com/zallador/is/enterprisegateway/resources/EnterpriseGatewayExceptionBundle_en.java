/*
 * Empty English-locale variant that inherits every key and message unchanged.
 */
package com.zallador.is.enterprisegateway.resources;

public class EnterpriseGatewayExceptionBundle_en extends EnterpriseGatewayExceptionBundle
{
}
