package unnamed

import java.util.NoSuchElementException

/**
 * Iterator over a generated sequence: the first value comes from the generator's seed
 * function, each following one from the previous value, until a function returns null.
 */
public class GeneratorIterator(
    @JvmField val generator: SequenceGenerator,
) : Iterator<Any?> {
    @JvmField var nextValue: Any? = null
    /**
     * State -2 means not started, -1 means the value was taken, 0 means finished, and 1 means a
     * value is ready.
     */
    @JvmField var state: Int = -2

    override fun next(): Any {
        if (state < 0) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val result = nextValue as Any
        state = -1
        return result
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }

    fun computeNext() {
        nextValue =
            if (state == -2) (generator.seedFunction as ActionCallback).invoke() else generator.nextFunction.invoke(
                nextValue!!
            )
        state = if (nextValue == null) 0 else 1
    }
}
