package unnamed;

import com.dornelia.config.ConfigListener;
import com.dornelia.config.DeviceConfig;

import java.util.Date;

public final class PriceParser implements ConfigListener {
    private static PriceParser s_instance;
    private String name;
    private String currency;
    private double price;
    private boolean valid;

    private String input;
    private int pos;
    private StringBuffer token;
    private double value;
    private int currencyIndex;
    private int tokenPriority;

    private double lastValue;
    private char lastType;
    private int lastCurrencyIndex;
    private int lastPriority;

    private double bestValue;
    private int bestCurrencyIndex;
    private boolean foundValue;
    private int bestPriority;
    private String nameStr;

    private long timeStamp;
    private long durationMs;

    private static String[] symbols = {
            "$",
            "k\u010d",
            "\u00a3",
            "GBP",
            "\u20ac",
            "sek",
            "EUR",
            "Euro",
            "kc"
    };

    private static String[] currencyCodes = {
            "USD",
            "CZK",
            "GBP",
            "GBP",
            "EUR",
            "SEK",
            "EUR",
            "EUR",
            "CZK"
    };

    private PriceParser() {
        token = new StringBuffer();
        name = "";
        currency = "";
        price = -1000000.0D;
        valid = false;
        input = "";
        DeviceConfig.registerListener(this);
    }

    public static PriceParser getInstance() {
        return s_instance;
    }

    public synchronized double parse(String text) {
        input = text;
        pos = 0;
        lastValue = 0;
        lastType = '\0';
        lastCurrencyIndex = -1;
        lastPriority = 0;
        bestValue = 0;
        bestCurrencyIndex = -1;
        foundValue = false;
        char tokenType;
        nameStr = "";

        while (pos < input.length()) {
            switch (tokenType = nextToken()) {
                case '#':
                    int priority = tokenPriority + (lastType == 'C' ? 10 : 0);

                    if (!foundValue || priority > bestPriority || (priority == bestPriority && Math.abs(value) > Math.abs(bestValue))) {
                        bestValue = value;
                        bestCurrencyIndex = lastCurrencyIndex;
                        bestPriority = priority;
                        foundValue = true;
                    }
                    break;

                case 'C':
                    if (lastType == '#') {
                        int combinedPriority = lastPriority + 10;

                        if (combinedPriority > bestPriority || (combinedPriority == bestPriority && Math.abs(lastValue) > Math.abs(bestValue))) {
                            bestValue = lastValue;
                            bestCurrencyIndex = currencyIndex;
                            foundValue = true;
                            bestPriority = combinedPriority;
                            tokenType = '?';
                        }
                    }
                    break;

                case 'P':
                    if (token.length() > nameStr.length()) {
                        nameStr = token.toString();
                    }
                    break;
            }

            lastType = tokenType;
            lastCurrencyIndex = currencyIndex;
            lastValue = value;
            lastPriority = tokenPriority;
        }

        valid = foundValue;
        name = nameStr;

        if (foundValue) {
            price = bestValue;

            if (bestCurrencyIndex >= 0) {
                currency = currencyCodes[bestCurrencyIndex];
            } else {
                currency = "";
            }
        } else {
            price = -1000000.0D;
            currency = "";
        }

        return price;
    }

    private char nextToken() {
        char tokenType = 0;
        value = 0;
        currencyIndex = -1;
        tokenPriority = 0;

        scan:
        while (true) {
            if (tokenType != 0) {
                return tokenType;
            }

            if (token.length() > 0) {
                token.delete(0, token.length());
            }

            if (pos > input.length()) {
                tokenType = 84;
            } else {
                char c = nextChar();

                if (c == 45 && Character.isDigit(peekChar())) {
                    token.append(c);
                    c = nextChar();
                }

                int dotCount;
                int colonCount;

                if (Character.isDigit(c)) {
                    dotCount = 0;
                    colonCount = 0;
                    token.append(c);

                    while (true) {
                        c = nextChar();

                        if (c == 44) {
                            c = 46;
                        }

                        if (Character.isDigit(c)) {
                            token.append(c);
                            continue;
                        }

                        if (c == 46) {
                            token.append(c);
                            ++dotCount;
                            continue;
                        }

                        if (c == 58) {
                            ++colonCount;
                            continue;
                        }

                        while (isWhitespace(c)) {
                            c = nextChar();
                        }

                        if (c != '.' && c != ',' || dotCount != 0 || !Character.isDigit(peekChar())) {
                            unread();

                            if (colonCount == 0 && dotCount <= 1) {
                                try {
                                    tokenPriority = 1;

                                    if (dotCount > 0) {
                                        ++tokenPriority;

                                        if (token.toString().indexOf(".") == token.length() - 3) {
                                            ++tokenPriority;
                                        }
                                    }

                                    double parsedValue;

                                    if (Math.abs(parsedValue = Double.parseDouble(token.toString())) <= 10000.0D) {
                                        value = parsedValue;
                                        tokenType = 35;
                                        continue scan;
                                    }

                                    tokenType = 80;
                                    continue scan;
                                } catch (Exception ignored) {
                                    tokenType = 84;
                                    continue scan;
                                }
                            }

                            tokenType = 84;
                            continue scan;
                        }

                        token.append('.');
                        ++dotCount;
                    }
                }

                if (c != 43 && c != 42 && c != 35 || !Character.isDigit(peekChar())) {
                    if (isSymbolChar(c)) {
                        boolean found = false;

                        for (int symbolIndex = symbols.length - 1; symbolIndex >= 0; --symbolIndex) {
                            String symbol = symbols[symbolIndex];

                            int length;
                            for (length = 0; length < symbol.length() && Character.toLowerCase(peekAhead(length - 1)) == Character.toLowerCase(symbol.charAt(length)); ++length) {
                                // compares the symbol against the input starting at the current character
                            }

                            if (length == symbol.length()) {
                                char nextChar = peekAhead(length - 1);

                                if (length + pos >= input.length() || !isSymbolChar(nextChar)) {
                                    pos += length - 1;
                                    found = true;
                                    token.append(symbol);
                                    currencyIndex = symbolIndex;
                                    break;
                                }
                            }
                        }

                        if (found) {
                            tokenType = 67;
                        } else {
                            while (true) {
                                if (!isSymbolChar(c) && !Character.isDigit(c)) {
                                    unread();
                                    tokenType = 84;
                                    continue scan;
                                }

                                token.append(c);
                                c = nextChar();
                            }
                        }
                    } else if (!isWhitespace(c)) {
                        token.append(c);
                        tokenType = 63;
                    }
                } else {
                    token.append(c);

                    char nextChar;
                    while (Character.isDigit(nextChar = peekChar()) || nextChar == 42 || nextChar == 35) {
                        token.append(nextChar);
                        nextChar();
                    }

                    tokenType = 80;
                }
            }
        }
    }

    private char nextChar() {
        return pos < input.length() ? input.charAt(pos++) : '\u0000';
    }

    private char peekChar() {
        return pos < input.length() ? input.charAt(pos) : '\u0000';
    }

    private char peekAhead(int offset) {
        int index = pos + offset;
        return index < input.length() ? input.charAt(index) : '\u0000';
    }

    private char unread() {
        if (pos > 0 && pos < input.length()) {
            --pos;
        }

        return pos < input.length() ? input.charAt(pos) : '\u0000';
    }

    private static boolean isWhitespace(char c) {
        return " \t\r\n\f".indexOf(c) >= 0;
    }

    private static boolean isSymbolChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c > 128 || c == 36;
    }

    public synchronized boolean isExpired() {
        long now = new Date().getTime();
        return now < timeStamp || now > timeStamp + durationMs;
    }

    public synchronized void touch() {
        timeStamp = new Date().getTime();
    }

    public synchronized void setValidity(long durationMs) {
        if (durationMs < this.durationMs) {
            touch();
        }

        this.durationMs = durationMs;
    }

    private synchronized void renew() {
        touch();
        durationMs = 3000L;
    }

    public synchronized boolean isValid() {
        return valid;
    }

    public synchronized double getPrice(boolean nanIfInvalid) {
        if (valid) {
            return price;
        } else {
            return nanIfInvalid ? 0.0D / 0.0 : -1.0D;
        }
    }

    public double getPriceOrNaN() {
        return getPrice(true);
    }

    public synchronized long getRemainingMillis() {
        long now = new Date().getTime();
        return timeStamp + durationMs - now;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getInput() {
        return input;
    }

    public synchronized String formatPrice(boolean includeCurrency) {
        if (valid) {
            String priceStr = HexFormat.format(price, 2);
            return includeCurrency ? new StringBuffer().append(priceStr).append(currency).toString() : priceStr;
        }

        return "(INF)";
    }

    public void onConfigChangedPhaseA() {
        // no-op
    }

    public void onConfigChangedPhaseB() {
        // no-op
    }

    public void onConfigChangedPhaseC() {
        renew();
    }

    static {
        s_instance = new PriceParser();
    }
}
