/*
 * Immutable pair of a product id and a material id, used as a value. equals and hashCode both use
 * the two ids through Objects, so null ids match null ids, and a Set of mappings drops duplicate
 * pairs.
 */
package kd.scm.pmm.business.model.product;

import java.util.Objects;

/**
 * One product and its material; equal when both ids are.
 */
public class ProdMatMapping {
    private final Long productId;
    private final Long materialId;

    public ProdMatMapping(Long productId, Long materialId) {
        this.productId = productId;
        this.materialId = materialId;
    }

    public Long getProductId() {
        return productId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null, so equals(null) returns false without a separate
        // check.
        if (!(o instanceof ProdMatMapping)) {
            return false;
        }
        ProdMatMapping other = (ProdMatMapping) o;
        return Objects.equals(productId, other.productId) && Objects.equals(materialId, other.materialId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productId, materialId);
    }

    @Override
    public String toString() {
        return "ProdMatMapping{productId=" + productId + ", materialId=" + materialId + "}";
    }
}
