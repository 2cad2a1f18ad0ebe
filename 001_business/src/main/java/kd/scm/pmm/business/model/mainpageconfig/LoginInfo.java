package kd.scm.pmm.business.model.mainpageconfig;

/**
 * Login information of the main page; currently has no members.
 */
public class LoginInfo {
}
