/*
 * Holds the undertow-2.3 weaving setting and the shared AttachmentKey under which the woven
 * handlers store the request's TraceContext on the exchange.
 */
package valvadex.agent.undertow2_3;

import io.undertow.util.AttachmentKey;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    
    public static String weaving_plugin_title = "weaving@undertow-2.3";
    
    public static boolean springboot_undertow_enabled = true;
    
    static {
        // The flag is read at class load and read again whenever the observer registered under
        // weaving_plugin_title runs. Any failure is swallowed, which leaves the default.
        try {
            config();
            ConfObserver.add(weaving_plugin_title, new Runnable() {
                public void run() {
                    config();
                }
            });
            
        } catch (Throwable e) {}
    }
    
    protected static void config() {
        Configure conf = Configure.getInstance();
        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
    }

    public final static AttachmentKey<TraceContext> attachedCtx = AttachmentKey.create(TraceContext.class);  
}
