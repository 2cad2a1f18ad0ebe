/* Stand-in of the host platform's bill status of an opened form (kd.bos API). */
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
