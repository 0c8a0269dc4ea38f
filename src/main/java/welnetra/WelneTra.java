/*
 * Supplies a fixed display name, used for both the server and the Bonjour service, and turns Quick
 * ID off.
 */
package welnetra;

import com.fendabex.peltevex.oem.IWelneTra;

public class WelneTra implements IWelneTra
{

    @Override
    public String getServerName()
    {
        return "SafeCom Mobile Print";
    }

    @Override
    public String getBonjourServiceName()
    {
        return "SafeCom Mobile Print";
    }

    @Override
    public boolean isQuickIdEnabled()
    {
        return false;
    }
}
