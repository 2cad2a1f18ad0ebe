package kd.scm.pmm.business.model.mainpageconfig;

/**
 * Tab option of the main page; currently has no members.
 */
public class TabOption {
}
