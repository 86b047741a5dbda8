package com.webmethods.jms.admin;

/** Stand-in (skeleton). */
public class WmJMSAdminException extends Exception {
}
