/*
 * Holds pairs of String constants for a set of XML-style elements: each KEY is the opening tag of
 * a request or record element, and the VALUE with the same name prefix lists, separated by a comma
 * and a space, the opening tags of that element's children that are to be treated as sensitive.
 * Nothing here is computed or checked at run time; the class only publishes static final strings,
 * so the pairing of a KEY with its VALUE rests solely on their shared name prefix. Every pair but
 * the last uses tag form with angle brackets, while the final pair uses bare names instead.
 */
package com.soltevo.sysmgr.shared.log;

/**
 * Names of ZAPI elements, each paired with the names of the sensitive child elements
 * whose values are to be kept out of the logs.
 */
public class LogConstants {
    /**
     * Each KEY and VALUE here is a compile-time constant, so Java inlines its text into any class
     * that reads it; a change takes effect in a caller only once that caller is recompiled. The
     * VALUE below holds four tags in one String, not an array: split on ", " it yields
     * <mail-hosts>, <post-url>, <put-url> and <proxy-url>.
     */
    public static final String AUTOSUPPORT_CONFIG_MODIFY_KEY = "<autosupport-config-modify>";
    public static final String AUTOSUPPORT_CONFIG_MODIFY_VALUE = "<mail-hosts>, <post-url>, <put-url>, <proxy-url>";

    /**
     * The info element carries the same four child tags as the modify element above, kept as a
     * separate constant, so editing one list leaves the other unchanged.
     */
    public static final String AUTOSUPPORT_CONFIG_INFO_KEY = "<autosupport-config-info>";
    public static final String AUTOSUPPORT_CONFIG_INFO_VALUE = "<mail-hosts>, <post-url>, <put-url>, <proxy-url>";

    /**
     * Child tags are stored with their angle brackets, in the same form as the KEY strings. Here
     * the list splits into two entries, <username> and <password>.
     */
    public static final String AUTHENTICATION_INFO_KEY = "<authentication-info>";
    public static final String AUTHENTICATION_INFO_VALUE = "<username>, <password>";

    /**
     * These two pairs name different child tags: the options element lists only <proxy-password>,
     * while the info element lists only <update-url>.
     */
    public static final String AV_SET_ENGINE_OPTIONS_KEY = "<av-set-engine-options>";
    public static final String AV_SET_ENGINE_OPTIONS_VALUE = "<proxy-password>";

    public static final String AV_SET_ENGINE_INFO_KEY = "<av-set-engine-info>";
    public static final String AV_SET_ENGINE_INFO_VALUE = "<update-url>";

    /**
     * The four active-directory account elements, create, modify, delete and password reset, each
     * list the single tag <admin-password>. They are four independent constants rather than one
     * shared value, so a new child tag must be added to each list that needs it.
     */
    public static final String ACTIVE_DIRECTORY_ACCOUNT_CREATE_KEY = "<active-directory-account-create>";
    public static final String ACTIVE_DIRECTORY_ACCOUNT_CREATE_VALUE = "<admin-password>";

    public static final String ACTIVE_DIRECTORY_ACCOUNT_MODIFY_KEY = "<active-directory-account-modify>";
    public static final String ACTIVE_DIRECTORY_ACCOUNT_MODIFY_VALUE = "<admin-password>";

    public static final String ACTIVE_DIRECTORY_ACCOUNT_DELETE_KEY = "<active-directory-account-delete>";
    public static final String ACTIVE_DIRECTORY_ACCOUNT_DELETE_VALUE = "<admin-password>";

    public static final String ACTIVE_DIRECTORY_ACCOUNT_PASSWORD_RESET_KEY = "<active-directory-account-password-reset>";
    public static final String ACTIVE_DIRECTORY_ACCOUNT_PASSWORD_RESET_VALUE = "<admin-password>";

    /**
     * The bare local-user record lists <user-name> and <full-name>, while the create element below
     * lists <user-name> and <user-password>. The lists differ per element, so the right one
     * depends on which KEY matches.
     */
    public static final String CIFS_LOCAL_USER_KEY = "<cifs-local-user>";
    public static final String CIFS_LOCAL_USER_VALUE = "<user-name>, <full-name>";

    /**
     * Create names a password child; the delete, membership and modify elements that follow list
     * only <user-name>.
     */
    public static final String CIFS_LOCAL_USER_CREATE_KEY = "<cifs-local-user-create>";
    public static final String CIFS_LOCAL_USER_CREATE_VALUE = "<user-name>, <user-password>";

    public static final String CIFS_LOCAL_USER_DELETE_KEY = "<cifs-local-user-delete>";
    public static final String CIFS_LOCAL_USER_DELETE_VALUE = "<user-name>";

    public static final String CIFS_LOCAL_USER_MEMBERSHIP_KEY = "<cifs-local-user-membership>";
    public static final String CIFS_LOCAL_USER_MEMBERSHIP_VALUE = "<user-name>";

    public static final String CIFS_LOCAL_USER_MODIFY_KEY = "<cifs-local-user-modify>";
    public static final String CIFS_LOCAL_USER_MODIFY_VALUE = "<user-name>";

    /**
     * Rename lists both the old and the new name tag, giving two entries: <user-name> and
     * <new-user-name>.
     */
    public static final String CIFS_LOCAL_USER_RENAME_KEY = "<cifs-local-user-rename>";
    public static final String CIFS_LOCAL_USER_RENAME_VALUE = "<user-name>, <new-user-name>";

    public static final String CIFS_LOCAL_USER_SET_PASSWORD_KEY = "<cifs-local-user-set-password>";
    public static final String CIFS_LOCAL_USER_SET_PASSWORD_VALUE = "<user-name>,  <user-password>";

    public static final String CIFS_OPTIONS_KEY = "<cifs-options>";
    public static final String CIFS_OPTIONS_VALUE = "<default-unix-user>";

    public static final String CIFS_OPTIONS_MODIFY_KEY = "<cifs-options-modify>";
    public static final String CIFS_OPTIONS_MODIFY_VALUE = "<default-unix-user>";

    /**
     * The password-reset element lists only <admin-password>, with no user-name tag alongside it.
     */
    public static final String CIFS_PASSWORD_RESET_KEY = "<cifs-password-reset>";
    public static final String CIFS_PASSWORD_RESET_VALUE = "<admin-password>";

    public static final String CIFS_PRIVILEGE_KEY = "<cifs-privilege>";
    public static final String CIFS_PRIVILEGE_VALUE = "<user-or-group-name>";

    public static final String CIFS_PRIVILEGE_REMOVE_PRIVILEGE_KEY = "<cifs-privilege-remove-privilege>";
    public static final String CIFS_PRIVILEGE_REMOVE_PRIVILEGE_VALUE = "<user-or-group-name>";

    /**
     * Create and delete each list two tags, <admin-username> and <admin-password>, while the
     * modify pair below lists only <admin-password>.
     */
    public static final String CIFS_SERVER_CREATE_KEY = "<cifs-server-create>";
    public static final String CIFS_SERVER_CREATE_VALUE = "<admin-username>, <admin-password>";

    public static final String CIFS_SERVER_DELETE_KEY = "<cifs-server-delete>";
    public static final String CIFS_SERVER_DELETE_VALUE = "<admin-username>, <admin-password>";

    public static final String CIFS_SERVER_MODIFY_KEY = "<cifs-server-modify>";
    public static final String CIFS_SERVER_MODIFY_VALUE = "<admin-password>";

    /**
     * The session info record and the iterator start and next elements each list the single tag
     * <user>, a shorter tag than the <user-name> used by most other pairs.
     */
    public static final String CIFS_SESSION_INFO_KEY = "<cifs-session-info>";
    public static final String CIFS_SESSION_INFO_VALUE = "<user>";

    public static final String CIFS_SESSION_LIST_ITER_START_KEY = "<cifs-session-list-iter-start>";
    public static final String CIFS_SESSION_LIST_ITER_START_VALUE = "<user>";

    public static final String CIFS_SESSION_LIST_ITER_NEXT_KEY = "<cifs-session-list-iter-next>";
    public static final String CIFS_SESSION_LIST_ITER_NEXT_VALUE = "<user>";

    /**
     * Setup and verify-name share the two-tag list <login-user>, <login-password>; the
     * password-file element between them lists <default-root-password> instead.
     */
    public static final String CIFS_SETUP_KEY = "<cifs-setup>";
    public static final String CIFS_SETUP_VALUE = "<login-user>, <login-password>";

    public static final String CIFS_SETUP_CREATE_PASSWD_FILE_KEY = "<cifs-setup-create-passwd-file>";
    public static final String CIFS_SETUP_CREATE_PASSWD_FILE_VALUE = "<default-root-password>";

    public static final String CIFS_SETUP_VERIFY_NAME_KEY = "<cifs-setup-verify-name>";
    public static final String CIFS_SETUP_VERIFY_NAME_VALUE = "<login-user>, <login-password>";

    /**
     * The bare access-control record and its create, delete and modify elements all list the
     * single tag <user-or-group>.
     */
    public static final String CIFS_SHARE_ACCESS_CONTROL_KEY = "<cifs-share-access-control>";
    public static final String CIFS_SHARE_ACCESS_CONTROL_VALUE = "<user-or-group>";

    public static final String CIFS_SHARE_ACCESS_CONTROL_CREATE_KEY = "<cifs-share-access-control-create>";
    public static final String CIFS_SHARE_ACCESS_CONTROL_CREATE_VALUE = "<user-or-group>";

    public static final String CIFS_SHARE_ACCESS_CONTROL_DELETE_KEY = "<cifs-share-access-control-delete>";
    public static final String CIFS_SHARE_ACCESS_CONTROL_DELETE_VALUE = "<user-or-group>";

    public static final String CIFS_SHARE_ACCESS_CONTROL_MODIFY_KEY = "<cifs-share-access-control-modify>";
    public static final String CIFS_SHARE_ACCESS_CONTROL_MODIFY_VALUE = "<user-or-group>";

    /**
     * The top-info element lists <user-info>, a tag name that suggests a nested element rather
     * than a single value.
     */
    public static final String CIFS_TOP_INFO_KEY = "<cifs-top-info>";
    public static final String CIFS_TOP_INFO_VALUE = "<user-info>";

    /**
     * Import-status lists one tag, <uri-password>; the load-from-uri pair below lists password
     * tags under the same naming scheme.
     */
    public static final String CIFS_USERS_AND_GROUPS_GET_IMPORT_STATUS_KEY = "<cifs-users-and-groups-get-import-status>";
    public static final String CIFS_USERS_AND_GROUPS_GET_IMPORT_STATUS_VALUE = "<uri-password>";

    public static final String CIFS_USERS_AND_GROUPS_LOAD_FROM_URI_KEY = "<cifs-users-and-groups-load-from-uri>";
    public static final String CIFS_USERS_AND_GROUPS_LOAD_FROM_URI_VALUE = "<uri-password, <file-password>";

    /**
     * Peer create and peer info both list <user-name> and <password>, so the info record carries a
     * password tag here, unlike most other info pairs in this class.
     */
    public static final String CLUSTER_PEER_CREATE_KEY = "<cluster-peer-create>";
    public static final String CLUSTER_PEER_CREATE_VALUE = "<user-name>, <password>";

    public static final String CLUSTER_PEER_INFO_KEY = "<cluster-peer-info>";
    public static final String CLUSTER_PEER_INFO_VALUE = "<user-name>, <password>";

    public static final String CONFIG_BACKUP_SETTINGS_PASSWORD_SET_KEY = "<config-backup-settings-password-set>";
    public static final String CONFIG_BACKUP_SETTINGS_PASSWORD_SET_VALUE = "<password-for-destination-url>";

    /**
     * The create, info and modify export-rule elements each list <anonymous-user-id>, which is an
     * identifier tag rather than a password.
     */
    public static final String EXPORT_RULE_CREATE_KEY = "<export-rule-create>";
    public static final String EXPORT_RULE_CREATE_VALUE = "<anonymous-user-id>";

    public static final String EXPORT_RULE_INFO_KEY = "<export-rule-info>";
    public static final String EXPORT_RULE_INFO_VALUE = "<anonymous-user-id>";

    public static final String EXPORT_RULE_MODIFY_KEY = "<export-rule-modify>";
    public static final String EXPORT_RULE_MODIFY_VALUE = "<anonymous-user-id>";

    /**
     * Add-auth lists four tags, inbound and outbound names and passwords: <user-name>, <password>,
     * <outbound-user-name>, <outbound-password>. The modify-chap-params and set-default-auth pairs
     * below carry the same four.
     */
    public static final String ISCSI_INITIATOR_ADD_AUTH_KEY = "<iscsi-initiator-add-auth>";
    public static final String ISCSI_INITIATOR_ADD_AUTH_VALUE = "<user-name>, <password>, <outbound-user-name>, <outbound-password>";

    /**
     * The get-auth and get-default-auth elements list only the two name tags, <user-name> and
     * <outbound-user-name>, leaving out both password tags.
     */
    public static final String ISCSI_INITIATOR_GET_AUTH_KEY = "<iscsi-initiator-get-auth>";
    public static final String ISCSI_INITIATOR_GET_AUTH_VALUE = "<user-name>, <outbound-user-name>";

    public static final String ISCSI_INITIATOR_GET_DEFAULT_AUTH_KEY = "<iscsi-initiator-get-default-auth>";
    public static final String ISCSI_INITIATOR_GET_DEFAULT_AUTH_VALUE = "<user-name>, <outbound-user-name>";

    public static final String ISCSI_INITIATOR_MODIFY_CHAP_PARAMS_KEY = "<iscsi-initiator-modify-chap-params>";
    public static final String ISCSI_INITIATOR_MODIFY_CHAP_PARAMS_VALUE = "<user-name>, <password>, <outbound-user-name>, <outbound-password>";

    public static final String ISCSI_INITIATOR_SET_DEFAULT_AUTH_KEY = "<iscsi-initiator-set-default-auth>";
    public static final String ISCSI_INITIATOR_SET_DEFAULT_AUTH_VALUE = "<user-name>, <password>, <outbound-user-name>, <outbound-password>";

    /**
     * The security entry info record carries the same two name tags as the get-auth elements.
     */
    public static final String ISCSI_SECURITY_ENRTY_INFO_KEY = "<iscsi-security-entry-info>";
    public static final String ISCSI_SECURITY_ENRTY_INFO_VALUE = "<user-name>, <outbound-user-name>";

    /**
     * The Kerberos config info and modify elements share the two-tag list <admin-user-name>,
     * <admin-password>.
     */
    public static final String KERBEROS_CONFIG_INFO_KEY = "<kerberos-config-info>";
    public static final String KERBEROS_CONFIG_INFO_VALUE = "<admin-user-name>, <admin-password>";

    public static final String KERBEROS_CONFIG_MODIFY_KEY = "<kerberos-config-modify>";
    public static final String KERBEROS_CONFIG_MODIFY_VALUE = "<admin-user-name>, <admin-password>";

    /**
     * The bare client record and its create and modify elements each list <bind-password>; the
     * schema pairs below list <user-password-attribute> instead.
     */
    public static final String LDAP_CLIENT_KEY = "<ldap-client>";
    public static final String LDAP_CLIENT_VALUE = "<bind-password>";

    public static final String LDAP_CLIENT_CREATE_KEY = "<ldap-client-create>";
    public static final String LDAP_CLIENT_CREATE_VALUE = "<bind-password>";

    public static final String LDAP_CLIENT_MODIFY_KEY = "<ldap-client-modify>";
    public static final String LDAP_CLIENT_MODIFY_VALUE = "<bind-password>";

    public static final String LDAP_CLIENT_SCHEMA_KEY = "<ldap-client-schema>";
    public static final String LDAP_CLIENT_SCHEMA_VALUE = "<user-password-attribute>";

    public static final String LDAP_CLIENT_SCHEMA_MODIFY_KEY = "<ldap-client-schema-modify>";
    public static final String LDAP_CLIENT_SCHEMA_MODIFY_VALUE = "<user-password-attribute>";

    /**
     * All six name-mapping Unix elements, group add-user and delete-user plus user create,
     * destroy, get and modify, list the single tag <user-name>.
     */
    public static final String NAME_MAPPING_UNIX_GROUP_ADD_USER_KEY = "<name-mapping-unix-group-add-user>";
    public static final String NAME_MAPPING_UNIX_GROUP_ADD_USER_VALUE = "<user-name>";

    public static final String NAME_MAPPING_UNIX_GROUP_DELETE_USER_KEY = "<name-mapping-unix-group-delete-user>";
    public static final String NAME_MAPPING_UNIX_GROUP_DELETE_USER_VALUE = "<user-name>";

    public static final String NAME_MAPPING_UNIX_USER_CREATE_KEY = "<name-mapping-unix-user-create>";
    public static final String NAME_MAPPING_UNIX_USER_CREATE_VALUE = "<user-name>";

    public static final String NAME_MAPPING_UNIX_USER_DESTROY_KEY = "<name-mapping-unix-user-destroy>";
    public static final String NAME_MAPPING_UNIX_USER_DESTROY_VALUE = "<user-name>";

    public static final String NAME_MAPPING_UNIX_USER_GET_KEY = "<name-mapping-unix-user-get>";
    public static final String NAME_MAPPING_UNIX_USER_GET_VALUE = "<user-name>";

    public static final String NAME_MAPPING_UNIX_USER_MODIFY_KEY = "<name-mapping-unix-user-modify>";
    public static final String NAME_MAPPING_UNIX_USER_MODIFY_VALUE = "<user-name>";

    /**
     * The NFS info record and the service create and modify elements each list
     * <default-windows-user>, mirroring the <default-unix-user> tag listed for the CIFS options
     * pairs.
     */
    public static final String NFS_INFO_KEY = "<nfs-info>";
    public static final String NFS_INFO_VALUE = "<default-windows-user>";

    public static final String NFS_SERVICE_CREATE_KEY = "<nfs-service-create>";
    public static final String NFS_SERVICE_CREATE_VALUE = "<default-windows-user>";

    public static final String NFS_SERVICE_MODIFY_KEY = "<nfs-service-modify>";
    public static final String NFS_SERVICE_MODIFY_VALUE = "<default-windows-user>";

    /**
     * The preset import lists a URI tag alongside its password tag: <uri-password> and
     * <source-uri>.
     */
    public static final String PERF_PRESET_IMPORT_KEY = "<perf-preset-import>";
    public static final String PERF_PRESET_IMPORT_VALUE = "<uri-password>, <source-uri>";

    /**
     * The bare quota record and the quota-info record list <quota-users>, while the quota-user
     * record below lists <quota-user-name>.
     */
    public static final String QUOTA_KEY = "<quota>";
    public static final String QUOTA_VALUE = "<quota-users>";

    public static final String QUOTA_INFO_KEY = "<quota-info>";
    public static final String QUOTA_INFO_VALUE = "<quota-users>";

    public static final String QUOTA_USER_KEY = "<quota-user>";
    public static final String QUOTA_USER_VALUE = "<quota-user-name>";

    /**
     * Install lists one tag, <private-key>; sign lists three: <private-key>, <filepassword> and
     * <password>.
     */
    public static final String SECURITY_CERTIFICATE_INSTALL_KEY = "<security-certificate-install>";
    public static final String SECURITY_CERTIFICATE_INSTALL_VALUE = "<private-key>";

    public static final String SECURITY_CERTIFICATE_SIGN_KEY = "<security-certificate-sign>";
    public static final String SECURITY_CERTIFICATE_SIGN_VALUE = "<private-key>, <filepassword>, <password>";

    /**
     * The create-info record lists <user-name> and <password>, while the account-info record below
     * lists only <user-name>.
     */
    public static final String SECURITY_LOGIN_ACCOUNT_CREATE_INFO_KEY = "<security-login-account-create-info>";
    public static final String SECURITY_LOGIN_ACCOUNT_CREATE_INFO_VALUE = "<user-name>, <password>";

    public static final String SECURITY_LOGIN_ACCOUNT_INFO_KEY = "<security-login-account-info>";
    public static final String SECURITY_LOGIN_ACCOUNT_INFO_VALUE = "<user-name>";

    /**
     * Among the login elements, create lists a name and a password, modify-password lists
     * <user-name> and <new-password>, and delete, get, lock, modify and unlock list only
     * <user-name>.
     */
    public static final String SECURITY_LOGIN_CREATE_KEY = "<security-login-create>";
    public static final String SECURITY_LOGIN_CREATE_VALUE = "<user-name>, <password>";

    public static final String SECURITY_LOGIN_DELETE_KEY = "<security-login-delete>";
    public static final String SECURITY_LOGIN_DELETE_VALUE = "<user-name>";

    public static final String SECURITY_LOGIN_GET_KEY = "<security-login-get>";
    public static final String SECURITY_LOGIN_GET_VALUE = "<user-name>";

    public static final String SECURITY_LOGIN_LOCK_KEY = "security-login-lock>";
    public static final String SECURITY_LOGIN_LOCK_VALUE = "<user-name>";

    public static final String SECURITY_LOGIN_MODIFY_KEY = "<security-login-modify>";
    public static final String SECURITY_LOGIN_MODIFY_VALUE = "<user-name>";

    public static final String SECURITY_LOGIN_MODIFY_PASSWORD_KEY = "<security-login-modify-password>";
    public static final String SECURITY_LOGIN_MODIFY_PASSWORD_VALUE = "<user-name>, <new-password>";

    public static final String SECURITY_LOGIN_UNLOCK_KEY = "<security-login-unlock>";
    public static final String SECURITY_LOGIN_UNLOCK_VALUE = "<user-name>";

    /**
     * Both listed tags are passwords, <authentication-password> and <privacy-password>, with no
     * user-name tag.
     */
    public static final String SNMPV3_LOGIN_INFO_KEY = "<snmpv3-login-info>";
    public static final String SNMPV3_LOGIN_INFO_VALUE = "<authentication-password>, <privacy-password>";

    /**
     * The update, install and fetch-package elements each list the single tag <package>.
     */
    public static final String SYSTEM_IMAGE_UPDATE_KEY = "<system-image-update>";
    public static final String SYSTEM_IMAGE_UPDATE_VALUE = "<package>";

    public static final String SYSTEM_IMAGE_INSTALL_KEY = "<system-image-install>";
    public static final String SYSTEM_IMAGE_INSTALL_VALUE = "<package>";

    public static final String SYSTEM_IMAGE_FETCH_PACKAGE_KEY = "<system-image-fetch-package>";
    public static final String SYSTEM_IMAGE_FETCH_PACKAGE_VALUE = "<package>";

    /**
     * The get and set elements each list only <password>.
     */
    public static final String TEST_PASSWORD_GET_KEY = "<test-password-get>";
    public static final String TEST_PASSWORD_GET_VALUE = "<password>";

    public static final String TEST_PASSWORD_SET_KEY = "<test-password-set>";
    public static final String TEST_PASSWORD_SET_VALUE = "<password>";

    /**
     * The group info record lists <users>, a plural tag, while the user info and user name records
     * below list <user-name>.
     */
    public static final String UNIX_GROUP_INFO_KEY = "<unix-group-info>";
    public static final String UNIX_GROUP_INFO_VALUE = "<users>";

    public static final String UNIX_USER_INFO_KEY = "<unix-user-info>";
    public static final String UNIX_USER_INFO_VALUE = "<user-name>";

    public static final String UNIX_USER_NAME_KEY = "<unix-user-name>";
    public static final String UNIX_USER_NAME_VALUE = "<user-name>";

    /**
     * Create lists <user-name> and <password>; destroy, get and info list only <user-name>.
     */
    public static final String USERADMIN_USER_CREATE_KEY = "<useradmin-user-create>";
    public static final String USERADMIN_USER_CREATE_VALUE = "<user-name>, <password>";

    public static final String USERADMIN_USER_DESTROY_KEY = "<useradmin-user-destroy>";
    public static final String USERADMIN_USER_DESTROY_VALUE = "<user-name>";

    public static final String USERADMIN_USER_GET_KEY = "<useradmin-user-get>";
    public static final String USERADMIN_USER_GET_VALUE = "<user-name>";

    public static final String USERADMIN_USER_INFO_KEY = "<useradmin-user-info>";
    public static final String USERADMIN_USER_INFO_VALUE = "<user-name>";

    /**
     * Modify lists <user-name> together with <useradmin-user>, a tag that also names a parent
     * element.
     */
    public static final String USERADMIN_USER_MODIFY_KEY = "<useradmin-user-modify>";
    public static final String USERADMIN_USER_MODIFY_VALUE = "<user-name>, <useradmin-user>";

    /**
     * The domain-user add and delete elements list <user-identifier> rather than a user-name tag.
     */
    public static final String USERADMIN_DOMAINUSER_ADD_KEY = "<useradmin-domainuser-add>";
    public static final String USERADMIN_DOMAINUSER_ADD_VALUE = "<user-identifier>";

    public static final String USERADMIN_DOMAINUSER_DELETE_KEY = "<useradmin-domainuser-delete>";
    public static final String USERADMIN_DOMAINUSER_DELETE_VALUE = "<user-identifier>";

    /**
     * Add pairs the element tag <useradmin-user> with <password>, whereas the delete,
     * has-capability and list elements below list only <user-name>.
     */
    public static final String USERADMIN_USER_ADD_KEY = "<useradmin-user-add>";
    public static final String USERADMIN_USER_ADD_VALUE = "<useradmin-user>, <password>";

    public static final String USERADMIN_USER_DELETE_KEY = "<useradmin-user-delete>";
    public static final String USERADMIN_USER_DELETE_VALUE = "<user-name>";

    public static final String USERADMIN_USER_HAS_CAPABILITY_KEY = "<useradmin-user-has-capability>";
    public static final String USERADMIN_USER_HAS_CAPABILITY_VALUE = "<user-name>";

    public static final String USERADMIN_USER_LIST_KEY = "<useradmin-user-list>";
    public static final String USERADMIN_USER_LIST_VALUE = "<user-name>";

    /**
     * Modify-password lists three entries, the highest count among the user-admin pairs:
     * <user-name>, <old-password>, <new-password>.
     */
    public static final String USERADMIN_USER_MODIFY_PASSWORD_KEY = "<useradmin-user-modify-password>";
    public static final String USERADMIN_USER_MODIFY_PASSWORD_VALUE = "<user-name>, <old-password>, <new-password>";

    /**
     * The setup element lists <password> together with <adminhost>, a host tag.
     */
    public static final String VFILER_SETUP_KEY = "<vfiler-setup>";
    public static final String VFILER_SETUP_VALUE = "<password>, <adminhost>";

    /**
     * Unlike every KEY above, this one is a bare word with no angle brackets, so it does not take
     * the form of an element tag.
     */
    public static final String GENERIC_PARAMS_KEY = "genericParams";
    /**
     * Entries are bare names without brackets, and spellings of one word that differ only in case
     * appear as separate entries: password and Password give two of the seven, and username and
     * UserName give two more, since Java String equality is case-sensitive.
     */
    public static final String GENERIC_PARAMS_VALUE = "password, Password, user-name, UserName, username, adminuser, adminpasswd";
    /**
     * Public no-argument constructor with an empty body; an instance holds no state, since every
     * member above is static, so the constants are read through the class name.
     */
    public LogConstants() { }

}
