/*
 * Lets code ask the host application to end itself.
 */
package engine;

public interface Application {
	void exit();
}
