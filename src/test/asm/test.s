@ Test program for the assembly utilities: ARM Thumb code with a C++-mangled
@ function, calls, branches, returns, indirect jumps and a small data section.
	.syntax unified
	.thumb
	.text
	.global	_start
	.thumb_func
_start:
	push	{r4, lr}
	movs	r0, #1
	movs	r1, #2
	bl	_Z3addii
	cmp	r0, #3
	bne	.Ldone
	cbz	r1, .Ldone
	movs	r0, #0
.Ldone:
	pop	{r4, pc}

	.global	_Z3addii
	.thumb_func
_Z3addii:				@ add(int, int)
	adds	r0, r0, r1
	bx	lr

	.thumb_func
count:					@ counts r0 down, calling itself
	push	{lr}
	ldr	r3, .Lone
.Lloop:
	subs	r0, r0, r3
	beq	.Lout
	cmp	r0, #5
	bhi	.Lloop
	bl	count
.Lout:
	ldr	pc, [sp], #4
	.align	2
.Lone:
	.word	1

	.thumb_func
jumps:					@ indirect jumps, never called
	blx	r3
	ldr	pc, [r0]
	.inst.w	0xe9d10f00		@ ldrd r0, pc, [r1]
	ldmia.w	r0, {r4, pc}
	tbb	[pc, r0]

	.data
table:
	.word	0x12345678
