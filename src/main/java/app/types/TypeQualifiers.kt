/*
 * Builds shared QualifierSet constants once, when the object is first initialized. Four defaults
 * are bound to h_2.b_3 through private extension helpers, and five come from Qualifiers entries
 * bound to zone, alongside one AnnotationSet.
 */
package app.types

import kotlin.jvm.internal.l_2
import org.joda.time.h_2
import qualifiers.Qualifier
import qualifiers.Qualifiers

object TypeQualifiers {

    /**
     * Must stay above the qualifier() properties: object properties initialize in declaration
     * order, so zone would still be null if read earlier.
     */
    private val zone = h_2.f()

    // These four are bound to h_2.b_3; the qualifier() values below are bound to zone.
    val nullableDefault     = h_2.b_3.nullable()
    val notNullDefault      = h_2.b_3.notNull()
    val mutableDefault      = h_2.b_3.mutable()
    val readOnlyDefault     = h_2.b_3.readOnly()

    val nullableQualifier   = Qualifiers.NULLABLE().qualifier()
    val notNullQualifier    = Qualifiers.NOT_NULL().qualifier()
    val typeUseQualifier    = Qualifiers.TYPE_USE().qualifier()
    val readOnlyQualifier   = Qualifiers.READ_ONLY().qualifier()
    val mutableQualifier    = Qualifiers.WRITABLE().qualifier()

    val defaultAnnotations = AnnotationSet(l_2.G())

    private fun h_2.notNull(): QualifierSet  = QualifierSet(Qualifiers.NOT_NULL().forTimeIn(this))
    private fun h_2.mutable(): QualifierSet  = QualifierSet(Qualifiers.MUTABLE().forTimeIn(this))
    private fun h_2.readOnly(): QualifierSet = QualifierSet(Qualifiers.READ_ONLY().forTimeIn(this))
    private fun h_2.nullable() : QualifierSet {
        return QualifierSet(Qualifiers.NULLABLE().forTimeIn(this))
    }

    private fun Qualifier.qualifier() : QualifierSet {
       return QualifierSet(this.forTimeIn(zone))
    }
}
