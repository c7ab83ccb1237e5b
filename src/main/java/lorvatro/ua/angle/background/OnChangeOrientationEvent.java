/*
 * Carries one rotation action string over EventBus from the notification's receiver to
 * RotationService.
 */
package lorvatro.ua.angle.background;

public class OnChangeOrientationEvent {
    private final String orientation;

    public OnChangeOrientationEvent(String orientation) {
        this.orientation = orientation;
    }

    String getOrientation() {
        return orientation;
    }
}
