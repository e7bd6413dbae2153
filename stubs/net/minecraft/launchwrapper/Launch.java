/* Stand-in for the launch wrapper that starts Forge versions (see README): prints what it was given, like Main. */
package net.minecraft.launchwrapper;

import net.minecraft.client.main.Main;

public class Launch {
    public static void main(String[] args) {
        // Loads no tweak class and starts no game, unlike the real launch wrapper.
        Main.print(Launch.class, args);
    }
}
