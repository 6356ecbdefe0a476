package ua.com.evdetra.driver;

import android.text.TextUtils;
import android.util.Log;

/**
 * Writes verbose logs under one tag, prefixed with the calling code's location.
 */
public final class LogCat
{
    /**
     * Tag TAG LOG CAT
     */
    private static final String TAG = "myLogs";

    /**
     * Функция вывода сообщений в строку логов
     * @param msgLog
     */
    public static void v(String msgLog)
    {
        Log.v(TAG, getLocation() + msgLog);
    }

    /**
     * Функция получения имени класса, метода и номера строки вызывающего кода
     * в виде [класс:метод:номер строки]: 
     * @return
     */
    private static String getLocation()
    {
        final String className = LogCat.class.getName();
        final StackTraceElement []traces = Thread.currentThread().getStackTrace();
        boolean found = false;
        // The frames for getStackTrace and this class come first. Skip until a LogCat frame is
        // seen; the first frame after that which is not LogCat (or a nested LogCat$ class) is the
        // caller.
        for (int i=0; i<traces.length; i++)
        {
            StackTraceElement trace = traces[i];
            try
            {
                if (found)
                {
                    if (!trace.getClassName().startsWith(className))
                    {
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
                    }
                }
                else if (trace.getClassName().startsWith(className))
                {
                    found = true;
                    continue;
                }
            }
            catch (ClassNotFoundException e)
            {
            }
       }
        return "[]: ";
    }

    /**
     * Функция извлечения простого имени класса (для анонимных - внешнего класса)
     * @param clazz
     * @return
     */
    private static String getClassName(Class<?> clazz)
    {
        if (clazz != null)
        {
            if(!TextUtils.isEmpty(clazz.getSimpleName()))
            {
                return clazz.getSimpleName();
            }
            // Anonymous classes have an empty simple name, so walk out to the enclosing class; ""
            // if there is none.
            return getClassName(clazz.getEnclosingClass());
        }
        return "";
    }
}
