package com.jalvono.eci.daemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Terminal input for the command line administration.
 */
class Console {

    /**
     * Reads a password without echo from the terminal, or a line from standard input when
     * there is no terminal.
     *
     * @param prompt the prompt
     * @return the password, or null at the end of input
     */
    static String readPassword(String prompt) {
        java.io.Console console = System.console();
        if (console != null) {
            char[] pwd = console.readPassword("%s ", prompt);
            return pwd == null ? null : new String(pwd);
        }
        System.err.print(prompt + " ");
        System.err.flush();
        try {
            return new BufferedReader(new InputStreamReader(System.in)).readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
