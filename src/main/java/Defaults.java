/**
 * Holds baseValue, a shared constant that initBaseValue sets to 15360 when the interface is
 * initialized.
 */
interface Defaults
{
    int baseValue = initBaseValue();
    static int initBaseValue()
    {
        return 15360;
    }
}
