// Stands in for the host platform: a listener of toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
}
