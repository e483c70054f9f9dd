package com.tallarix.common.oglml.smartgpi;

/**
 * Gives access to a panel's own GPI trigger service.
 */
public interface ILocalGPIServiceProvider {
	GPIService getLocalGPIService();
}
