package unnamed

// Other names under which the code calls the licence types.
val LicenseLevels: LicenseLevel.type = LicenseLevel
type CertificateLevel = LicenseLevel
type ActiveLicense = VerifiedLicense
type IssuerChain = LicenseModel.IssuerChain
val IssuerChain: LicenseModel.IssuerChain.type = LicenseModel.IssuerChain
type LicenseValidityReport = LicenseVerificationResponse
