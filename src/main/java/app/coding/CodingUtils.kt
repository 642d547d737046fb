/*
 * Implements the barcode Writer interface by handing each encode call to a new per-format writer
 * chosen by the format's ordinal, and groups unrelated helpers beside it. The type helpers work
 * together: inheritEnhancement reads an enhancement with getEnhancement and applies it through
 * wrapEnhancement. hasFlexibleParameters tests each constructor parameter with
 * isEnhancedOrNullable, which falls back to hasEnhancedAnnotation; that in turn calls back into
 * isEnhancedOrNullable on a type parameter's upper bound. Other helpers map serialized member
 * kinds, modalities and visibilities to descriptor values, grow a list lazily, and check index
 * bounds with formatted messages. The object keeps no state, so calls can come in any order.
 */
package app.coding

import app.util.AztecWriter
import barcode.BarcodeFormat
import barcode.Writer
import barcode.WriterException
import datamatrix.DataMatrixWriter
import descriptors.CallableMemberDescriptor
import descriptors.ClassDescriptor
import descriptors.ConstructorDescriptor
import descriptors.Modality
import descriptors.TypeParameterDescriptor
import descriptors.Visibilities
import descriptors.Visibility
import errors.UnmatchedBranchException
import helpers.PageHelper
import java.util.EnumMap
import kotlin.jvm.internal.l_2
import kotlinx.coroutines.internal.j_2
import lazyresolve.LazyAnnotations
import lazyresolve.ResolverContext
import linear.CodabarWriter
import linear.Code128Writer
import linear.Code39Writer
import linear.Code93Writer
import linear.Ean13Writer
import linear.Ean8Writer
import linear.ItfWriter
import linear.UpcAWriter
import linear.UpcEWriter
import matrix.BitMatrix
import names.DescriptorNames
import pdf417.Pdf417Writer
import properties.PropertyRef
import proto.ProtoMemberKind
import proto.ProtoModality
import proto.ProtoVisibility
import qrcode.QrCodeWriter
import resolve.DescriptorUtils
import storage.NotNullLazyValue
import structure.AnnotationOwner
import text.Formats
import types.FlexibleType
import types.FlexibleTypeWithEnhancement
import types.KotlinType
import types.SimpleType
import types.SimpleTypeWithEnhancement
import types.TypeWithEnhancement
import types.UnwrappedType

object CodingUtils : Writer {

    // The writer is picked by the format's ordinal; ordinals without a writer are rejected.
    @Throws(WriterException::class)
    override fun encode(contents: String, format: BarcodeFormat, hints: EnumMap<*, *>?): BitMatrix {
        // Each call creates a fresh writer and passes contents, format and hints through
        // unchanged. For example, ordinal 11 goes to QrCodeWriter, while ordinals 9, 12 and 13
        // reach the else branch.
        when (format.ordinal) {
            0 -> return AztecWriter().encode(contents, format, hints)
            1 -> return CodabarWriter().encode(contents, format, hints)
            2 -> return Code39Writer().encode(contents, format, hints)
            3 -> return Code93Writer().encode(contents, format, hints)
            4 -> return Code128Writer().encode(contents, format, hints)
            5 -> return DataMatrixWriter().encode(contents, format, hints)
            6 -> return Ean8Writer().encode(contents, format, hints)
            7 -> return Ean13Writer().encode(contents, format, hints)
            8 -> return ItfWriter().encode(contents, format, hints)

            10 -> return Pdf417Writer().encode(contents, format, hints)
            11 -> return QrCodeWriter().encode(contents, format, hints)
            14 -> return UpcAWriter().encode(contents, format, hints)
            15 -> return UpcEWriter().encode(contents, format, hints)
            else -> throw IllegalArgumentException("No encoder available for format $format")
        }
    }

    /**
     * A null result means there is nothing to wrap, and wrapEnhancement then returns its type
     * unchanged.
     */
    fun getEnhancement(type: KotlinType): KotlinType? {
        return when (type) {
            is TypeWithEnhancement -> type.enhancement
            else -> null
        }
    }

    /**
     * The p argument is ignored, and the result is whatever invoke on the lazy value returns.
     */
    fun getValue(function: NotNullLazyValue, p: PropertyRef): Any? = function.invoke()

    /**
     * Copies the enhancement of origin onto type. If origin has none, type comes back as it is.
     */
    fun inheritEnhancement(type: UnwrappedType, origin: KotlinType): UnwrappedType = wrapEnhancement(type, getEnhancement(origin))

    /**
     * Returns true only when the classifier is a type parameter whose representative upper bound
     * passes isEnhancedOrNullable. This mutual recursion follows chains of bounds, such as T : U
     * where U's bound qualifies. Any other classifier gives false.
     */
    private fun hasEnhancedAnnotation(type: KotlinType): Boolean {
        val descriptor = type.constructor.declarationDescriptor
        val typeParameter = descriptor as? TypeParameterDescriptor
        return typeParameter?.run { isEnhancedOrNullable(PageHelper.representativeUpperBound(this)) } ?: false
    }

    /**
     * A null kind, ordinal 0 or any unknown ordinal maps to DECLARATION. For example, ordinal 2
     * maps to DELEGATION.
     */
    fun toCallableKind(kind: ProtoMemberKind?): CallableMemberDescriptor.Kind = when (kind?.ordinal) {
        1 -> CallableMemberDescriptor.Kind.FAKE_OVERRIDE
        2 -> CallableMemberDescriptor.Kind.DELEGATION
        3 -> CallableMemberDescriptor.Kind.SYNTHESIZED
        else -> CallableMemberDescriptor.Kind.DECLARATION
    }

    /**
     * A null modality, ordinal 0 or any unknown ordinal maps to FINAL.
     */
    fun toModality(modality: ProtoModality?): Modality = when (modality?.ordinal) {
        1 -> Modality.OPEN
        2 -> Modality.ABSTRACT
        3 -> Modality.SEALED
        else -> Modality.FINAL
    }

    /**
     * The comparison is exact and case-sensitive, so only "GET" and "HEAD" count as safe, and
     * "get" counts as unsafe.
     */
    fun isUnsafeMethod(method: String): Boolean = method != "GET" && method != "HEAD"

    /**
     * Delays creating a list until a second element arrives. Null yields the element itself, a
     * single value yields a new list of both, and an existing ArrayList is appended to in place.
     * Adding a, then b, then c gives a, then [a, b], then [a, b, c]. Callers must keep the
     * returned value for the next call.
     */
    fun addToList(accumulated: Any?, element: j_2): Any {
        return when (accumulated) {
            null -> element
            is ArrayList<*> -> accumulated.apply { (this as ArrayList<j_2>).add(element) }
            else -> ArrayList<Any?>(4).apply {
                add(accumulated)
                add(element)
            }
        }
    }

    /**
     * The classifier qualifies when it is non-null, passes l_2.u and has a fully qualified name
     * other than RESULT_FQ_NAME. Failing that, hasEnhancedAnnotation is checked.
     */
    private fun isEnhancedOrNullable(type: KotlinType): Boolean {
        return type.constructor.declarationDescriptor.let { classifier ->
            (classifier != null && l_2.u(classifier) && DescriptorNames.fqNameSafe(classifier as ClassDescriptor) != DescriptorUtils.RESULT_FQ_NAME ) || hasEnhancedAnnotation(type)
        }
    }

    fun createAnnotations(resolver: ResolverContext, annotationsOwner: AnnotationOwner): LazyAnnotations = LazyAnnotations(resolver, annotationsOwner)

    /**
     * Valid indexes are 0 until size. A negative index is reported first. For index 5 and size 3,
     * the message is "index (5) must be less than size (3)".
     */
    fun checkElementIndex(index: Int, size: Int) {
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException( if (index < 0) {
                    Formats.lenientFormat("%s (%s) must not be negative", "index", index)
                } else {
                    // A negative size raises IllegalArgumentException from inside the message
                    // construction, so the IndexOutOfBoundsException is never thrown.
                    if (size < 0) {
                        throw IllegalArgumentException(androidx.concurrent.futures.d.b(26, "negative size: ", size))
                    } else {
                        Formats.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
                    }
                }
            )
        }
    }

    /**
     * Returns false for anything that is not a constructor. It also returns false for private
     * constructors and for inline or sealed classes. Otherwise it returns true as soon as any
     * value parameter type passes isEnhancedOrNullable.
     */
    fun  hasFlexibleParameters(descriptor: CallableMemberDescriptor): Boolean {
        (descriptor as? ConstructorDescriptor)?.let {
            if (Visibilities.isPrivate(it.visibility)) return false
            val constructedClass = it.constructedClass
            if (constructedClass.isInline) return false
            if (DescriptorUtils.isSealedClass(it.constructedClass)) return false
            if (it.valueParameters.any { isEnhancedOrNullable(it.type) }) return true
        }
        return false
    }

    /**
     * A null or unknown ordinal falls back to PRIVATE, the same result as ordinal 1.
     */
    fun toDescriptorVisibility(visibility: ProtoVisibility?): Visibility = when (visibility?.ordinal) {
        0 -> Visibilities.INTERNAL
        1 -> Visibilities.PRIVATE
        2 -> Visibilities.PROTECTED
        3 -> Visibilities.PUBLIC
        4 -> Visibilities.PRIVATE_TO_THIS
        5 -> Visibilities.LOCAL
        else -> Visibilities.PRIVATE
    }

    /**
     * Only SimpleType and FlexibleType can be wrapped, and any other subtype throws
     * UnmatchedBranchException.
     */
    fun wrapEnhancement(type: UnwrappedType, enhancement: KotlinType?): UnwrappedType {
        if (enhancement == null) return type

        return when (type) {
            is SimpleType -> SimpleTypeWithEnhancement(type, enhancement)
            is FlexibleType -> FlexibleTypeWithEnhancement(type, enhancement)
            else -> throw UnmatchedBranchException()
        }
    }

    /**
     * Valid only when 0 <= start <= end <= size. The message blames start if it lies outside
     * 0..size, otherwise end, and otherwise their order. For start 4, end 2 and size 5, the
     * message is "end index (2) must not be less than start index (4)".
     */
    fun checkPositionIndexes(start: Int, end: Int, size: Int) {
        if (start < 0 || end < start || end > size) {
            throw IndexOutOfBoundsException(
                    if (start in 0..size) {
                        if (end in 0..size) {
                            Formats.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                        } else {
                            badPositionIndex(end, size, "end index")
                        }
                    } else {
                        badPositionIndex(start, size, "start index")
                    }
            )
        }
    }

    /**
     * Unlike checkElementIndex, index may equal size, so index 3 with size 3 passes.
     */
    fun checkPositionIndex(index: Int, size: Int) {
        if (index < 0 || index > size) {
            throw IndexOutOfBoundsException(
                    badPositionIndex(index, size, "index")
            )
        }
    }

    /**
     * Only builds the message once a bound has failed. A negative index is reported before a
     * negative size, and a negative size throws IllegalArgumentException instead of returning a
     * message.
     */
    private fun badPositionIndex(index: Int, size: Int, desc: String): String {
        return when {
            index < 0 -> Formats.lenientFormat("%s (%s) must not be negative", *arrayOf<Any>(desc, index))
            size < 0 -> throw IllegalArgumentException(androidx.concurrent.futures.d.b(26, "negative size: ", size))
            else -> Formats.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
        }
    }
}
