/**
 * A zone of the level (opcode 128): a rectangle that the camera keeps to while the hero is in it.
 * Its record: [2] left, [3] top, [4] right, [5] bottom in pixels; [12] zone number, 0 for the zone
 * the level starts in (GameCanvas makes it Unit.activeZone and gives it flag 128); [19] the script
 * the zone runs when it is not the first one (-1 none). A zone has no picture.
 */
final class ZoneEntity extends Unit {

    /** Makes the zone for a record of opcode 128 and adds it to the level's units. */
    static Unit create(short op, int type, short[] args) {
        ZoneEntity z = new ZoneEntity();
        z.initRecord(op, type, args);
        z.sprite = null;
        z.animId = -1;
        z.updateBounds(0);
        add(z);
        return z;
    }

    /** The zone's rectangle from its record, in world units, widened by pad pixels. */
    void updateBounds(int pad) {
        if (params == null) {
            return;
        }
        bounds[0] = (get(params, 2) - pad) << 8;
        bounds[1] = (get(params, 3) - pad) << 8;
        bounds[2] = (get(params, 4) + pad) << 8;
        bounds[3] = (get(params, 5) + pad) << 8;
    }
}
