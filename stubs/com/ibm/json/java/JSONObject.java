/* Stand-in for the host platform's JSON library: a JSON object (a map). */
package com.ibm.json.java;

public class JSONObject extends org.json.simple.JSONObject {
}
