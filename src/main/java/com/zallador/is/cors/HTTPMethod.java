package com.zallador.is.cors;

public enum HTTPMethod {
	GET, POST, HEAD, PUT, DELETE, OPTIONS;

	public static String getValuesAsString() {
		String str = "";
		for (HTTPMethod name : HTTPMethod.values()) {
			// Puts a comma only between names, giving "GET,POST,HEAD,PUT,DELETE,OPTIONS".
			str = str.isEmpty() ? str : str + ",";
			str = str + name;
		}
		return str;
	}
}
