/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse (see GraphRequest).
 */
package com.facebook;

/** The response of a Graph request. */
public class GraphResponse {
}
