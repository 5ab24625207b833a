// Stand-in for androidx.databinding.DataBinderMapperImpl, which the data-binding compiler generates for each
// app and DataBindingUtil loads by this name: it merges the app's own mapper (app.sydanor.app.DataBinderMapperImpl,
// which brings in its dependencies' mappers).
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new app.sydanor.app.DataBinderMapperImpl());
    }
}
