/*
 * Declares no members and is not referenced by the other classes.
 */
package app.sydanor.app;

public class DataBindingTriggerClass {
}
