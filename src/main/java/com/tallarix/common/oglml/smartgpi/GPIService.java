package com.tallarix.common.oglml.smartgpi;

/**
 * A panel's own GPI (general-purpose input) trigger service, kept in the panel's root context
 * (see OGScriptStatics.getLocalGPIService).
 */
public class GPIService {
}
