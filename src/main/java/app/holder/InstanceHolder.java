/*
 * Declares a single public static field that can hold an InstanceHolder.
 */
package app.holder;

public class InstanceHolder {

   public static InstanceHolder instance;
   
}
