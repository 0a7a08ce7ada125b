// Stand-in for the Tencent Shadow host build's unit type, named as ComponentManager.unbindService's
// answer names it; it carries nothing.
package c;

public final class h_2 {
}
