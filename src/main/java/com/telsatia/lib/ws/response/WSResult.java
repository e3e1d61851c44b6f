package com.telsatia.lib.ws.response;

/**
 * The base of every WS response result.
 */
public abstract class WSResult {

}
