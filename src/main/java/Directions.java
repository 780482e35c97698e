/**
 * The tables with which Player turns the direction to its target into a shooting animation. An
 * angle of GameCanvas.angleOf (a full turn is GameCanvas.angle360) is rounded to the nearest
 * of eight directions, angleStep apart, counted from 0; the index runs 0 to 8, where 8 is
 * direction 0 again reached from below a full turn, so each table holds nine animation ids.
 * Player's shooting animations are the ids 6 to 23: the first nine are the fast set, the next
 * nine the slow one.
 */
final class Directions {
    /** Shooting animations of the 5120 speed class, by direction. */
    static final int[] slowAnims = {15, 16, 17, 18, 19, 20, 21, 22, 23};
    /** Shooting animations of the 12800 speed class, by direction. */
    static final int[] fastAnims = {6, 7, 8, 9, 10, 11, 12, 13, 14};
    /** Angle between two directions: an eighth of a turn. */
    static final int angleStep = GameCanvas.angle360 >> 3;
}
