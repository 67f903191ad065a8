/**
 * One event of GameCanvas's queue: 16 repaint, 32 tick, 48 key pressed and 64 key released (the
 * key code as an Integer in data), 80 quit.
 */
final class GameEvent {

    final int type;
    final Object data;

    /**
     * Both fields are final, so an event's type and data never change once it is made.
     */
    GameEvent(final int type, final Object data) {
        this.type = type;
        this.data = data;
    }
}
