/*
 * Holds a fixed table of message texts keyed by dotted names such as "Error.NoPage". The table is
 * filled once when the class is initialized and read through getLabel. The three public constants
 * are separate string tokens and are not keys in that table. Many values end with a space so that
 * callers can append an identifier directly; ModuleManager, for example, appends a module class
 * name to the "Error.Module" text.
 */
package palio;

import java.util.Properties;

public final class Messages {
    /**
     * These constants are not keys of labels, so getLabel(ErrorPassword) finds no entry and
     * returns null.
     */
    public static final String ErrorPassword = "Password";
    public static final String ErrorSession = "Session";
    public static final String ErrorRefresh = "Refresh";

    /**
     * Written only in the static block below and never changed afterwards, so every lookup sees
     * the same table. Properties is a synchronized Hashtable-style map, so concurrent reads need
     * no extra locking.
     */
    private static final Properties labels = new Properties();

    static {
        // Keys are grouped by prefix: one Info entry, then Error, Connector and Compiler entries.
        // A value that ends in a space or in a number label is a prefix for a value appended by
        // the caller.
        labels.setProperty("Info.InstanceList","Lista dost\u0119pnych instancji");
        labels.setProperty("Error.Name","Wyst\u0105pi\u0142 B\u0142\u0105d");
        labels.setProperty("Error.PageIDFormat","Z\u0142y format wywo\u0142ania strony");
        labels.setProperty("Error.NoInstance","BRAK INSTANCJI ");
        labels.setProperty("Error.NoResource","BRAK ZASOBU");
        labels.setProperty("Error.NoPage","BRAK STRONY Nr ");
        labels.setProperty("Error.NoObject","BRAK OBIEKTU Nr ");
        labels.setProperty("Error.NoMimeType","BRAK DANYCH O MIME TYPE Nr ");
        labels.setProperty("Error.NoMedia","BRAK OBIEKTU MULTIMEDIALNEGO Nr ");
        labels.setProperty("Error.NoTreeType","BRAK KATALOGU Nr ");
        labels.setProperty("Error.NoPriv","BRAK PRZYWILEJU NR ");
        labels.setProperty("Error.NoPrivName","BRAK PRZYWILEJU ");
        labels.setProperty("Error.NoRole","BRAK ROLI NR ");
        labels.setProperty("Error.NoRoleName","BRAK ROLI ");
        labels.setProperty("Error.NoRegion","BRAK REGIONU NR ");
        labels.setProperty("Error.NoRegionName","BRAK REGIONU ");
        labels.setProperty("Error.NoUser","BRAK U\u017bYTKOWNIKA NR ");
        labels.setProperty("Error.NoUserName","BRAK U\u017bYTKOWNIKA ");
        labels.setProperty("Error.NoLoggedUser","U\u017cytkownik nie jest zalogowany");
        labels.setProperty("Error.WrongArgumentType","Niew\u0142a\u015bciwy typ argumentu dla metody ");
        labels.setProperty("Error.MethodException","Wyj\u0105tek w wywo\u0142aniu metody ");
        labels.setProperty("Error.NotFoundModule","Nie znaleziono modu\u0142u ");
        labels.setProperty("Error.NotFoundListener","Nie znaleziono listenera ");
        labels.setProperty("Error.NotFoundConnector","Nie znaleziono connector'a ");
        labels.setProperty("Error.Module","Wyst\u0105pi\u0142 b\u0142\u0105d w czasie initializacji modu\u0142u ");
        labels.setProperty("Error.Listener","Wyst\u0105pi\u0142 b\u0142\u0105d w czasie initializacji listenera ");
        labels.setProperty("Error.WrongModule","Przekazana klasa musi dziedziczy\u0107 po palio.modules.core.Module. Dotyczy: ");
        labels.setProperty("Error.WrongListener","Przekazana klasa musi dziedziczy\u0107 po palio.listeners.PalioListener. Dotyczy: ");
        labels.setProperty("Error.ObjectKink","Nast\u0105pi\u0142o prawdopodobne zap\u0119tlenie kodu obiektu (zosta\u0142o przekroczone 100 000 wywo\u0142a\u0144)");
        labels.setProperty("Error.InvalidScaleMode","Jako tryb zaokr\u0105glania dat mo\u017cna u\u017cy\u0107 jedynie warto\u015bci od 1 do 6");
        labels.setProperty("Error.LastError","Raport b\u0142\u0119du: ");
        labels.setProperty("Error.NoLastError","!!! Nie wyst\u0105pi\u0142 \u017caden b\u0142\u0105d !!!");
        labels.setProperty("Error.NoPermissions","BRAK UPRAWNIE\u0143 DO STRONY NR ");
        labels.setProperty("Error.WrongUniqueID","Niepoprawny unikalny identyfikator na stronie ");
        labels.setProperty("Error.WrongAddress","NIEPOPRAWNE WYWO\u0141ANIE");
        labels.setProperty("Error.NoConnection","Brak po\u0142\u0105czenia z ");
        labels.setProperty("Error.UnexpectedModuleType","Znaleziono niepoprawny modu\u0142 zarejestrowany pod nazw\u0105 ");
        labels.setProperty("Error.InstanceStarting","Instancja w trakcie uruchamiania. Prosz\u0119 spr\u00f3bowa\u0107 ponownie.");

        // Connector entries are used for transaction and LOB conditions. Several end in a space so
        // that a connector or record identifier can follow.
        labels.setProperty("Connector.TransactionAlreadyStarted","Transakcja ju\u017c zosta\u0142a rozpocz\u0119ta w konektorze ");
        labels.setProperty("Connector.NoLobSelected","Nie zosta\u0142 pobrany LOB - brak rekordu ");
        labels.setProperty("Connector.NoLobTypeSelected","Pobrany obiekt nie jest typu LOB");

        // Compiler.InLine and Compiler.InColumn begin and end with a space, so they can be joined
        // between other fragments without adding separators.
        labels.setProperty("Compiler.Error","B\u0141\u0104D KOMPILACJI: w obiekcie ");
        labels.setProperty("Compiler.InLine"," w linii ");
        labels.setProperty("Compiler.InColumn"," w kolumnie ");
        labels.setProperty("Compiler.ArrayElementExpected","Oczekiwano elementu tablicy");
        labels.setProperty("Compiler.MethodInvocation","Niepoprawne wywo\u0142anie funkcji ");
        labels.setProperty("Compiler.NoObjectDef","Niepoprawna definicja wywo\u0142ania obiektu");
        labels.setProperty("Compiler.WrongClassName","Podana klasa nie istnieje: ");
        labels.setProperty("Compiler.OperatorsUsage","Nie mog\u0119 dopasowa\u0107 argument\u00f3w do operator\u00f3w ");
    }

    /**
     * Pobiera wiadomość ze zbioru wiadomości
     * @param name nazwa zasobu
     * @return wiadomość
     */
    public static final String getLabel (String name) {
        // Uses no default value, so an unknown key returns null and callers concatenating the
        // result get the text "null". A null name throws NullPointerException from the underlying
        // map.
        return labels.getProperty(name);
    }
}
