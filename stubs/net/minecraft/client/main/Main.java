/* Stand-in for the game's client (see README): prints what it was given and the natives it can load, then exits. */
package net.minecraft.client.main;

import java.io.File;
import java.lang.management.ManagementFactory;

public class Main {
    /**
     * Unlike the real client entry point, this opens no game window: it prints and returns,
     * exiting with 0.
     */
    public static void main(String[] args) {
        print(Main.class, args);
    }

    public static void print(Class<?> mainClass, String[] args) {
        System.out.println("Stand-in " + mainClass.getName());
        System.out.println("JVM: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("Args: " + String.join(" ", args));
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            String[] names = new File(dir).list();
            if (names != null) for (String name : names) System.out.println("Native: " + name);
        }
    }
}
