/*
 * Supplies this application's modules: an AppModule built with this application, and MysmsModule.
 */
package com.zenmevia.android.sms;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.AppModule;

import java.util.Arrays;
import java.util.List;

public class MysmsApp extends App
{
    @Override
    public List<Object> getModules() {
        return Arrays.asList((Object)new AppModule(this),
                             new MysmsModule());
    }
}
