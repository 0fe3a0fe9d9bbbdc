package com.drasaza.app.tv;

public enum SleepTimerMode
 {

 OFF,
 COUNTDOWN,
 END_OF_ITEM;


    private static final  t2.a_2 $ENTRIES;

    static
{
        $ENTRIES = android.support.v4.media.session.b_2.l(SleepTimerMode.values());
    }


    public static
    t2.a_2 getEntries
()
{
        return $ENTRIES;
    }
}
