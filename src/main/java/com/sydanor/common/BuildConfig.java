package com.sydanor.common;

public final class BuildConfig {
	public static final String BUILD_TYPE = "release";
	public static final String SYDANOR_TCP_ADDRESS = "203.0.113.10";
	public static final Integer SYDANOR_TCP_PORT = Integer.valueOf(8899);
	public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.sydanor.common";
	public static final String PING_DOMAIN_NAME = "www.baidu.com";
	public static final String TINY_DOMAIN_NAME = "device-cloud.example";
	public static final String UDP_BOARDCAST_ADDRESS = "255.255.255.255";
	public static final Integer UDP_BOARDCAST_PORT = Integer.valueOf(6095);
	public static final String WIFI_CONFIG_NET_TCP_ADDRESS = "192.168.4.1";
	public static final Integer WIFI_CONFIG_NET_TCP_PORT = Integer.valueOf(5555);
	public static final Integer WIFI_TCP_PORT = BuildConfig.WIFI_CONFIG_NET_TCP_PORT;
}
