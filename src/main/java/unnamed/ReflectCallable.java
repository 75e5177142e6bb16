package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * Reflective view of a callable declaration. callBy takes arguments keyed by parameter, while call
 * takes them positionally in the order given by getParameters.
 */
public interface ReflectCallable extends KCallableBase {

    /**
     * The name of this callable.
     */
    String getName();

    /**
     * Represents the list of all parameters that have to be passed to this function, in the order of [call].
     */
    List getParameters();

    /**
     * Description of the return type of this function.
     */
    KType getReturnType();

    /**
     * Represents the list of all type parameters of this declaration.
     */
    List getTypeParameters();

    /**
     * Returns the visibility of this declaration.
     */
    KVisibility getVisibility();

    /**
     * Returns `true` if this declaration has a `final` modifier.
     */
    boolean isFinal();

    /**
     * Returns `true` if this declaration has an `open` modifier.
     */
    boolean isOpen();

    /**
     * Returns `true` if this declaration has an `abstract` modifier.
     */
    boolean isAbstract();

    /**
     * Calls this function with the specified arguments and returns the result.
     */
    Object call(Object... args);

    /**
     * Calls this function with the specified map of arguments and returns the result.
     */
    Object callBy(Map args) throws CloneNotSupportedException, InstantiationException, InvocationTargetException, ReflectionException;

    /**
     * Returns `true` if this is a suspending function.
     */
    boolean isSuspend();
}
