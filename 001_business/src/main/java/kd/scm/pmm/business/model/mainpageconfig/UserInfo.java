package kd.scm.pmm.business.model.mainpageconfig;

/**
 * User information of the main page; currently has no members.
 */
public class UserInfo {
}
