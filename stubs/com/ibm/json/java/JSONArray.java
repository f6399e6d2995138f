/* Stand-in for the host platform's JSON library: a JSON array (a list). */
package com.ibm.json.java;

public class JSONArray extends org.json.simple.JSONArray {
}
