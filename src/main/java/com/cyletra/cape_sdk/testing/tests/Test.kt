package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.RawCheck
import com.cyletra.cape_sdk.models.TestResult
import com.fasterxml.jackson.annotation.JsonIgnore

/** Base class for a test.
 *
 * Classes that extend this class should provide an implementation of
 * [Test.execute] and return the corresponding [TestResult]
 */
open class Test<T : TestResult<*>> {

    /**
     * Null means no result. Subclasses override this to run the test.
     */
    open fun execute(common: BaseModel.Common?): T? = null

    open val service: String?
        get() = null

    /**
     * Kept out of Jackson JSON output.
     */
    @JsonIgnore
    open val raws: MutableList<RawCheck> = mutableListOf()
}
