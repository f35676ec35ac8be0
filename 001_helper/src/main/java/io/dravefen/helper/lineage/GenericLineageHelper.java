/*
 * Concrete LineageHelper that adds nothing and relies on the interface default.
 */
package io.dravefen.helper.lineage;

public class GenericLineageHelper implements LineageHelper {

}
