/* Stand-in machinery (no host API): creates the classes that metadata and settings name. */
package standin;

public final class Reflect {
    private Reflect() {
    }

    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
