package app.transfer

/** The devices a share can go to: [NoTargets] or [ChooseFromTargets]. */
sealed interface TargetChoice
