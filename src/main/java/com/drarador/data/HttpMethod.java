package com.drarador.data;

/**
 * HTTP verb of an OTDataRequest.
 */
public enum HttpMethod {
	Get, Post
}
