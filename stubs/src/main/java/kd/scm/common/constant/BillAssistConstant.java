/* Replacement of the maker's constants (kd.scm.common). */
package kd.scm.common.constant;

public class BillAssistConstant {
    /** The material group standard that goods–material mapping reads. */
    public static final Long MATERIAL_STANDARD_ID = 1L;
}
