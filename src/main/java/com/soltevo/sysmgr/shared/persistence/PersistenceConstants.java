/*
 * Defines the string keys and status words for persistence request and response messages, plus the
 * operations that read or write the list of managed storage systems.
 */
package com.soltevo.sysmgr.shared.persistence;

public class PersistenceConstants {

	public static final String OPERATION = "operation";
	public static final String PAYLOAD = "pay-load";
	public static final String STATUS = "status";
	public static final String ERROR_MESSAGE = "message";
	/**
	 * Unlike its neighbours this name is lowercase, so code must refer to it as
	 * PersistenceConstants.result.
	 */
	public static final String result = "result";
	public static final String PASSED = "passed";
	public static final String FAILED = "failed";
	public static final String CONFIGURATION_DATA = "configuration-data";
	public static final String USER_PREFERENCE = "user-preference";
	public static final String MANAGED_STORAGE_SYSTEMS = "managed-storage-systems";
	public static final String PASSWORD = "password";
	public static final String USER_NAME = "user-name";
	public static final String STORAGE_SYSTEM = "storage-system";

	public enum PersistenceOperation {
		READ_MANAGED_SYSTEMS, WRITE_MANAGED_SYSTEMS;
	}
}
