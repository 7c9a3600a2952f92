/*
 * Stand-in for the support library's action-bar activity, which the app's browser screens
 * extend under this shortened name; no registry here serves it. Every member they call is
 * android.app.Activity's.
 */
package android.support.v7.a;

public class b extends android.app.Activity {
}
