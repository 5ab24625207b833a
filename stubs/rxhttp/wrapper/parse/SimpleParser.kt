// Stand-in for the unserved rxhttp library (rxhttp.wrapper.parse.SimpleParser): a parser that converts the body
// to mType, given to the constructor or, for a subclass such as `X : SimpleParser<Foo>()`, read from the
// subclass's generic superclass.
package rxhttp.wrapper.parse

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.wrapper.utils.Converter

open class SimpleParser<T> : Parser<T> {

    @JvmField
    protected val mType: Type

    protected constructor() {
        val superType = javaClass.genericSuperclass
        require(superType is ParameterizedType) { "${javaClass.name} gives no type argument to its parser" }
        mType = superType.actualTypeArguments[0]
    }

    constructor(type: Type) {
        mType = type
    }

    override fun onParse(response: Response): T = Converter.convert(response, mType)
}
