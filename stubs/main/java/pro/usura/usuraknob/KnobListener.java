// Stand-in for the usuraknob library's KnobListener (not served by the registries here).
package pro.usura.usuraknob;

public interface KnobListener {
    void onAngleChanged(float angle);
}
