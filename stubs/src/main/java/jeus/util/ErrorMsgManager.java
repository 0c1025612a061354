/* Stand-in for the JEUS server's message manager (jeus.util.ErrorMsgManager): it numbers the messages of the message
   classes (JeusMessage_*) and turns a message id and its arguments into text. Only English texts exist here, so the
   "localized" string is the message class's _N_MSG text. */
package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ErrorMsgManager {

    /**
     * Ids of a message class lie in their own block of this size: the id of a message field {@code _N}
     * (or {@code Name_N}) is {@code block * ID_BLOCK_SIZE + N}, so the number can still be read off the id.
     */
    private static final int ID_BLOCK_SIZE = 100000;

    private static final Pattern MESSAGE_FIELD = Pattern.compile("(?:[A-Za-z]\\w*?)?_?(\\d+)");

    private static final Map<Integer, Message> messages = new ConcurrentHashMap<Integer, Message>();

    private static final Map<Class<?>, Integer> registeredClasses = new HashMap<Class<?>, Integer>();

    /**
     * Registers the messages of a message class: every static int field {@code X} that has a {@code X_MSG}
     * text gets a unique id, and the id leads back to the text and the
     * code (the class's {@code moduleName} and the message number).
     */
    public static synchronized void init(Class<?> messageClass) {
        if (registeredClasses.containsKey(messageClass)) {
            return;
        }
        int block = registeredClasses.size() + 1;
        registeredClasses.put(messageClass, block);

        String moduleName = null;
        try {
            Field moduleField = messageClass.getField("moduleName");
            if (Modifier.isStatic(moduleField.getModifiers())) {
                moduleName = (String) moduleField.get(null);
            }
        } catch (Exception ignored) {
            // a message class without a module name
        }

        for (Field field : messageClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType() != int.class) {
                continue;
            }
            String name = field.getName();
            Matcher matcher = MESSAGE_FIELD.matcher(name);
            if (!matcher.matches()) {
                continue;
            }
            String text = (String) staticValue(messageClass, name + "_MSG");
            if (text == null) {
                continue;
            }
            String number = matcher.group(1);

            int id = block * ID_BLOCK_SIZE + (Integer.parseInt(number) % ID_BLOCK_SIZE);
            while (messages.containsKey(id)) {
                id++;
            }
            String code = moduleName == null ? number : moduleName + "-" + number;
            messages.put(id, new Message(code, text));
            try {
                field.setAccessible(true);
                field.setInt(null, id);
            } catch (IllegalAccessException e) {
                messages.remove(id);
            }
        }
    }

    private static Object staticValue(Class<?> messageClass, String fieldName) {
        try {
            Field field = messageClass.getDeclaredField(fieldName);
            if (!Modifier.isStatic(field.getModifiers())) {
                return null;
            }
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the text of the message with its arguments filled in ({0}, {1}, ...).
     */
    public static String getLocalizedString(int msgId, Object... args) {
        Message message = messages.get(msgId);
        if (message == null) {
            return "Unknown message [" + msgId + "]" + (args == null || args.length == 0 ? "" : " " + Arrays.toString(args));
        }
        return format(message.text, args);
    }

    /**
     * Returns the code that identifies the message in logs, e.g. {@code WEB-3480}, or null for an unknown id.
     */
    public static String getMessageCode(int msgId) {
        Message message = messages.get(msgId);
        return message == null ? null : message.code;
    }

    static String format(String text, Object[] args) {
        if (args == null || args.length == 0 || text.indexOf('{') < 0) {
            return text;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // arguments are shown as they print (no grouping of port numbers or sizes); dates go to MessageFormat
            if (arg instanceof Date) {
                values[i] = arg;
            } else if (arg instanceof Object[]) {
                values[i] = Arrays.toString((Object[]) arg);
            } else {
                values[i] = String.valueOf(arg);
            }
        }
        try {
            // the texts are plain text: an apostrophe is not MessageFormat quoting
            return new MessageFormat(text.replace("'", "''")).format(values);
        } catch (IllegalArgumentException e) {
            return text + " " + Arrays.toString(args);
        }
    }

    private static final class Message {
        final String code;
        final String text;

        Message(String code, String text) {
            this.code = code;
            this.text = text;
        }
    }
}
