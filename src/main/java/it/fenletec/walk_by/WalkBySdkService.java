/*
 * Abstract base whose subclasses must each supply a tag string through getTag.
 */
package it.fenletec.walk_by;

public abstract class WalkBySdkService {

    public abstract String getTag();
}
